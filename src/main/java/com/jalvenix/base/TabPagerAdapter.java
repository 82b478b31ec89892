/*
 * Pages fragments in a ViewPager and keeps a map from each position to the fragment created there.
 * Each entry in items decides its page: a Class is instantiated through its public no-argument
 * constructor, and anything else is built by TabCallback. The adapter registers itself as the
 * pager's page listener. On selection it updates currentPosition, notifies the callback and
 * refreshes the fragment at that position, and it forwards scroll events to an optional
 * PageScrollListener.
 */
package com.jalvenix.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.gardatra.groups.FragmentPagerBase;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class TabPagerAdapter extends FragmentPagerBase implements ViewPager.OnPageChangeListener {

    /**
     * Filled only by createFragment and never pruned here, so dispatchTitle reaches every page
     * created so far.
     */
    private HashMap<Integer,SmartCoverBaseFragment> fragments=new HashMap<Integer, SmartCoverBaseFragment>();
    private ArrayList<?> items=new ArrayList();
    private TabCallback tabCallback;
    private ViewPager viewPager;
    private PageScrollListener pageScrollListener;
    /**
     * -1 means nothing is waiting; it is set when a page is selected before its fragment exists,
     * so a caller can refresh it later and then call clearPending.
     */
    private int pendingPosition=-1;
    protected int currentPosition=0;

    public TabPagerAdapter(FragmentManager fm,ViewPager viewPager) {
        super(fm,System.currentTimeMillis());
        fragments.clear();
        this.viewPager=viewPager;
        // Replaces any listener previously set on this pager.
        viewPager.setOnPageChangeListener(this);
    }
    public int getCurrentPosition() {
        return currentPosition;
    }
    public int getPendingPosition() {
        return pendingPosition;
    }

    public void clearPending() {
        this.pendingPosition=-1;
    }


    /**
     * For a non-zero position, currentPosition is set to -1 until the page is reported. When the
     * pager is already at the position, onPageSelected is called directly, since the pager would
     * not report it. The post defers the switch to the UI thread queue.
     */
    public void selectTab(final int position){
        if (position!=0)
            this.currentPosition=-1;
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                Log.i("fragment","tab adapter"+position);
                if (viewPager.getCurrentItem()!=position)

                    viewPager.setCurrentItem(position,false);
                else
                    onPageSelected(position);
            }
        });
    }

    public void setTabCallback(TabCallback tabCallback){
        this.tabCallback=tabCallback;
    }

    public void setItems(ArrayList<?> items){
        this.items=items;
    }

    @Override
    public int getCount() {
        // Starts as an empty list, so there are no pages until setItems is called.
        return items.size();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        if (pageScrollListener!=null)
            pageScrollListener.onScrollStateChanged(arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (pageScrollListener!=null)
            pageScrollListener.onScrolled(arg0,arg1,arg2);
    }

    @Override
    public void onPageSelected(int position) {
        this.currentPosition=position;
        clearPending();
        if (this.tabCallback!=null)
            this.tabCallback.onTabSelected(position);
        //如果没有,则说明adapter还没有初始化
        SmartCoverBaseFragment fragment=getCurrentFragment();
        // A missing fragment leaves the selection recorded in pendingPosition instead of
        // refreshing.
        if (fragment!=null)
            fragment.refreshData(false);
        else
            pendingPosition=position;
    }


    @Override
    public Fragment createFragment(int position) {
        Log.i("fragment", items.get(position).toString());
        SmartCoverBaseFragment fragment=null;
        try {
            // Class entries are created by reflection and cast, so they must be
            // SmartCoverBaseFragment subclasses with a public no-argument constructor; any
            // exception is printed and the method returns null.
            if (items.get(position) instanceof Class)
                fragment=(SmartCoverBaseFragment) ((Class<?>)items.get(position)).getConstructor().newInstance();
            else if (this.tabCallback!=null)
                fragment=this.tabCallback.createTabFragment(position);
            if (this.tabCallback!=null)
                this.tabCallback.onFragmentCreated(fragment,position);
            // Replaces any earlier fragment at this position, so getFragment and
            // getCurrentFragment see the latest instance.
            fragments.put(position, fragment);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    public interface TabCallback {
        public void onTabSelected(int position);

        public void onFragmentCreated(SmartCoverBaseFragment fragment, int position);

        public SmartCoverBaseFragment createTabFragment(int position);
    }

    /**
     * Sends the title to every created fragment through onTextChanged2, in no set order.
     */
    public void dispatchTitle(String title) {
        Collection<SmartCoverBaseFragment> list=fragments.values();
        Iterator iter=list.iterator();
        while (iter.hasNext()){
            SmartCoverBaseFragment fragment=(SmartCoverBaseFragment)iter.next();
            fragment.onTextChanged2(title);
        }

    }
    public SmartCoverBaseFragment getCurrentFragment(){
        // Returns null while currentPosition is -1 or the page has not been created yet.
        return fragments.get(this.currentPosition);
    }

    public SmartCoverBaseFragment getFragment(int position){
        return fragments.get(position);
    }

    public PageScrollListener getPageScrollListener() {
        return pageScrollListener;
    }

    public void setPageScrollListener(PageScrollListener pageScrollListener) {
        this.pageScrollListener = pageScrollListener;
    }

    public interface PageScrollListener{
        void onScrollStateChanged(int state);
        void onScrolled(int arg0, float arg1, int arg2);
    }
}
