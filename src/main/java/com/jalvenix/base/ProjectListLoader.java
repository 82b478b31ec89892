/*
 * Loads project lists for the inherited profile and reports them to a ProjectListListener with
 * favourite projects merged in. request picks one source. The RequestListener installed by
 * setProjectListener receives the response, builds a new list from its data plus any favourites
 * not already in it, and calls onLoaded. start runs the inherited execute.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

import java.util.ArrayList;

public class ProjectListLoader extends BaseRequestTask {

	private ProjectListContent projectList = null;
	private int page = 1;
	private boolean paged = false;
	private String keyword = "";
	private boolean isFavorite = false;
	private boolean sortDesc = false;
	private boolean fromCache = false;
	
	/**
	 * Read when each callback fires, not when the wrapper is installed, so calling
	 * setProjectListener again changes where later callbacks go.
	 */
	private ProjectListListener listener2 = null;

	public ProjectListLoader(ProjectListListener listener,boolean isFavorite) {
		this.isFavorite = isFavorite;
		setProjectListener(listener);
	}
	
	public ProjectListLoader(String keyword,int page,boolean paged,boolean isFavorite,boolean sortDesc,boolean fromCache,ProjectListListener listener) {
		setProjectListener(listener);
		
		this.keyword = keyword;
		this.page = page;
		this.paged = paged;
		this.sortDesc = sortDesc;
		this.fromCache = fromCache;
		this.isFavorite = isFavorite;
	}

	@Override
	protected BaseContent request() {
		if (profile != null) {
			// fromCache takes precedence over everything, then favourites, then the keyword
			// search; paged picks the single-page variant of each. With no profile the field is
			// returned as it stands, which is null on a fresh loader.
			if(fromCache){
				projectList = ApiClient.getCachedProjects(paged);
			}
			else if(isFavorite)
			{
				if(paged)
					projectList = ApiClient.getFavoriteProjectPage(profile.getId(), profile.getToken(),page);
				else
					projectList = ApiClient.getFavoriteProjects(profile.getId(), profile.getToken());
			}
			else{
				if(paged)
					projectList = ApiClient.getProjectPage(profile.getId(),
							profile.getToken(), page, keyword,20,sortDesc);
				else
					projectList = ApiClient.getProjects(profile.getId(),
							profile.getToken(), keyword, sortDesc);
			}
					
		}
		return projectList;
	}
	
	public void start() {
		execute();
	}

	public void setProjectListener(ProjectListListener listener)
	{
		listener2 = listener;
		setListener(new RequestListener(){
			
			@Override
			public void onStart() {
				if(listener2!=null)
				{
					listener2.onStart();
				}
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				projectList = (ProjectListContent)result;
				
				if(UiUtils.checkResult(projectList, null,false))
				{
					if(listener2!=null)
					{
						ArrayList<ProjectItemContent> projectList = new ArrayList<ProjectItemContent>();
						if(ProjectListLoader.this.projectList.getData()!=null)
						{
							projectList.addAll(ProjectListLoader.this.projectList.getData());
						}
						if(ProjectListLoader.this.projectList.getFavs()!=null)
						{
							for(ProjectItemContent favProject : ProjectListLoader.this.projectList.getFavs())
							{
								boolean isExists = false;
								// Favourites are matched by id against the data list, and those
								// missing from it are appended at the end, e.g. data [A, B] with
								// favourites [B, C] gives [A, B, C]. Each favourite is compared
								// against the list as it grows.
								for(ProjectItemContent project : projectList)
								{
									if(project.getId().equals(favProject.getId()))
									{
										isExists = true;
										break;
									}
								}
								
								if(!isExists)
								{
									projectList.add(favProject);
								}
							}
						}
						listener2.onLoaded(true, projectList);
					}
				}
				else
				{
					// A failed check reports onLoaded(false, null).
					if(listener2!=null)
					{
						listener2.onLoaded(false, null);
					}
				}
				
			}
		});
	}

	public interface ProjectListListener {
		public void onStart();

		public void onLoaded(boolean isComplete, ArrayList<ProjectItemContent> story);
	}
}
