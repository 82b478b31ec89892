/*
 * Shows one page of chat emoji in a grid and reports a tapped emoji to an EmojiSelectListener.
 * setupData must run before onCreateView, because it supplies the emoji list the adapter reads,
 * the ChatActivity used to inflate cells and load bitmaps, and the type that sets the layout. Type
 * 0 gives a grid of 7 columns with 40 dip images; any other type gives 4 columns with 60 by 65 dip
 * images. Each tap looks up the emoji's size, stores it on the emoji and then calls the listener.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ChatEmojiContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.List;

public class FacePageFragment extends SmartCoverBaseFragment
{
    private GridView faceGrid;
    private LayoutInflater inflater = null;
    private ChatActivity chatActivity = null;
    private  int type = 0;
    /**
     * Called directly on each tap, so setListener must be called before the grid can be tapped.
     */
    private EmojiSelectListener listener = null;
    public interface EmojiSelectListener
    {
        void onEmojiSelected(ChatEmojiContent emoji);
    }
    
    public void setListener(EmojiSelectListener listener){
        this.listener = listener;
    }    
    
    /**
     * Replaced by the list from setupData. The adapter reads this field on every call, so it must
     * be set before the grid binds.
     */
    private List<ChatEmojiContent> emojis = new ArrayList<ChatEmojiContent>();
    
    @Override
    public void refreshData(boolean init)
    {
        
    }
    @Override
    public View onCreateView(LayoutInflater inflaterIn, ViewGroup container,
            Bundle savedInstanceState)
    {
        inflater = inflaterIn;
        View view = inflater.inflate(R.layout.fragment_face_page, container, false);
        
        initGrid(view);
        
        return view;
    }
    
    private void initGrid(View view)
    {
        faceGrid = (GridView) view.findViewById(R.id.face_gridView);
        // Column count and the cell image size set in the adapter both follow type: 7 small images
        // per row for type 0, and 4 larger ones otherwise.
        if(type == 0)
        {
            faceGrid.setNumColumns(7);
        }
        else
        {
            faceGrid.setNumColumns(4);
        }
        
        FaceGridAdapter adapter = new FaceGridAdapter();
        faceGrid.setAdapter(adapter);
    }

    @Override
    public void setupData(GroupsBaseActivity activity,
            Object data,int type, TabPagerAdapter adapter)
    {
        super.bindActivity(activity,type,adapter);
        this.type = type;
        // Unchecked cast: data must be a List of ChatEmojiContent, and the activity must be a
        // ChatActivity.
        this.emojis = (List<ChatEmojiContent>) data;
        chatActivity = (ChatActivity) activity;
    }

    private class FaceGridAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return FacePageFragment.this.emojis.size();
        }

        @Override
        public Object getItem(int position)
        {
            return FacePageFragment.this.emojis.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FaceViewHolder holder;
            // Image size is set only when a cell is first inflated, because type stays the same
            // for this fragment and recycled cells keep their size. The margins are 2 raw pixels,
            // while width and height are converted from dip.
            if(convertView == null)
            {
                convertView = View.inflate(chatActivity, R.layout.face_gridview_item, null);
                holder = new FaceViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.face_img);    
                convertView.setTag(holder);                
                
                if(type == 0)
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dip2px(40.0F), UiUtils.dip2px(40.0F));
                    params.setMargins(2, 2, 2, 2);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.image.setLayoutParams(params);
                }
                else
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dip2px(60.0F), UiUtils.dip2px(65.0F));
                    params.setMargins(2, 2, 2, 2);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.image.setLayoutParams(params);
                    holder.image.setPadding(0, 0, 0, 5);
                }
                
            }
            else
            {
                holder = (FaceViewHolder) convertView.getTag();
            }
            
            
            // The click listener is set on every bind, not only when the cell is created, so a
            // recycled cell reports the emoji at its new position.
            final ChatEmojiContent emoji = (ChatEmojiContent) this.getItem(position);
            if(emoji != null)
            {
                holder.image.setImageBitmap(chatActivity.emojiManager.getEmojiBitmap(chatActivity, emoji.getId()));
                holder.image.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        // Width and height are looked up from the resources by emoji id. They are
                        // written as strings onto the list's own ChatEmojiContent object before it
                        // goes to the listener.
                        int[] size = UiUtils.getEmojiSize(getResources(),emoji.getId());
                        emoji.setWidth(""+size[0]);
                        emoji.setHeight(""+size[1]);
                        FacePageFragment.this.listener.onEmojiSelected(emoji);
                    }});
            }
            
            
            return convertView;
        }
        
        private class FaceViewHolder
        {
            ImageView image;
        }
        
    }
    

    
}
