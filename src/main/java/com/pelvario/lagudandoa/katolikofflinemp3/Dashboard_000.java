/*
 * Shows a dashboard grid whose items each open the activity named at the same index of a
 * string-array resource. A click resolves the target class name and, when transitions are enabled,
 * reads that target's theme to choose the shared-element pairs for its image and title. It then
 * opens the activity and resets the static TransitionState fields. Most other methods are fixed
 * overrides that give the base dashboard its grid sizing, ads, analytics labels and toolbar
 * settings.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.pelvario.lagudandoa.katolikofflinemp3.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements OnItemClickListener, ItemSelectionCallback{
	
	/**
	 * Being constant true, it makes isRootDashboard return true, so isParentReachable returns
	 * false without ever consulting parentChecker.
	 */
	private static final boolean rootDashboard = true;
 	
 	/**
 	 * Static, so it is created lazily once by getItemBindingUtils and then shared by every
 	 * instance of this activity.
 	 */
 	private static DefaultItemBindingUtils itemBindingUtils;
 	
 	private boolean firstLaunch = true;
 	
 	private boolean firstResume = true;
 	
 	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
 	
 	/**
 	 * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
 	 * above it are finished and it is brought forward instead of a second copy being stacked.
 	 */
 	public static Intent createIntent(Context context){
	    	Intent intent = new Intent(context, Dashboard_000.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        return intent;
   		}
	    	
	    	@SuppressWarnings("unchecked")
			public DashboardItemBinding getBinding(ViewDataBinding dataBinding){
		 	 	return DashboardItemBinding.class.cast(dataBinding); 
		 	 }
		 	 
		 	@Override
		 	public ItemBindingUtils getItemBindingUtils()
		 	{
		 		if(itemBindingUtils == null)
		 		{
		 			itemBindingUtils = new DefaultItemBindingUtils();
		 		}
		 		return itemBindingUtils;
		 	}
		 	

			
			@SuppressWarnings("unchecked")
			public Class<DashboardItemBinding> getItemBindingClass()
			{
				return DashboardItemBinding.class; 
			}
		    
		    @Override
		    public void onItemClick(View view, ItemViewHolder holder)
		    {
		        // Delegates with the holder's current adapter position, its stable item id and its
		        // binding.
		        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
		    }
		    
		 	public void onItemClick(View view, int position, long id, ViewDataBinding binding)
			{
				
				String[] titles = getResources().getStringArray(R.array.activity_000_titles);
				String[] classes = getResources().getStringArray(R.array.activity_000_classes);
				
				// Positions with no matching class entry are ignored; with 5 classes, position 5
				// returns without opening anything.
				if(position >= classes.length){
					return;
				}
				
				String className = classes[position];
				
				if(transitionsEnabled){
					
					// Reads the app_bar_layout attribute from the target activity's theme, so the
					// transition matches the app bar that activity will show.
					int appBarLayout = ThemeUtils.getResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
					
					boolean collapsing = false;
					
					// true when the target app bar layout shows no image
					boolean noImage = true;
					
					// Collapsing without an image gives collapsing=true and noImage=true, and
					// collapsing with an image gives true and false. Standard without an image
					// gives false and true, and any other layout gives false and false.
					switch(appBarLayout){
						case R.layout.collapsing_app_bar_no_image:
							collapsing = true;
							break;
						case R.layout.collapsing_app_bar_with_image:
							collapsing = true;
							noImage = false;
							break;
						case R.layout.standard_app_bar_no_image:
							collapsing = false;
							break;
						default:
							collapsing = false;
							noImage = false;
							break;
					}
		
					DashboardItemBinding itemBinding = (DashboardItemBinding)binding;
					
					// Suffixing names with the item id keeps each grid item's views distinct when
					// several share one layout.
					if(itemBinding.itemRoot != null)
						ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_"+id);
					
					if(itemBinding.itemImage != null){
						ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_"+id);
					}
					
					View statusBarBackground = findViewById(android.R.id.statusBarBackground);
			        View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
			        
					List<Pair<View, String>> sharedElements = new ArrayList<>(8);
					
					if(itemBinding.itemImage != null){
					
					String imageTransitionName;

					// The image maps to "activity_image" only when it shows a real drawable (not a
					// plain ColorDrawable) and the target app bar has an image; otherwise it maps
					// to "app_bar_layout".
					if (
						(!(itemBinding.itemImage.getDrawable() instanceof ColorDrawable)) &&
							noImage == false
						) {
					    imageTransitionName = "activity_image";
					} else {
					    imageTransitionName = "app_bar_layout";
					}
					sharedElements.add(Pair.create(itemBinding.itemImage, imageTransitionName));
					
					}
					
					if(itemBinding.itemTitle != null){
					
					ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_"+id);
					// The title is paired with "collapsing_toolbar" or "toolbar" depending on the
					// target's app bar type.
					sharedElements.add(Pair.create(itemBinding.itemTitle, collapsing ? "collapsing_toolbar" : "toolbar"));
					
					}
					
					// These names are the framework's own transition names for the system bar
					// backgrounds.
					sharedElements.add(Pair.create(statusBarBackground, "android:status:background"));
		            sharedElements.add(Pair.create(navigationBarBackground, "android:navigation:background"));
		            sharedElements.add(Pair.create(toolbarView, "toolbar"));
					
					sharedElements.toArray(new Pair[sharedElements.size()]);
				}
				
				// Runs whether or not transitions are enabled; the class name alone selects the
				// target.
				NavigationUtils.openActivity(this, className);
				
				TransitionState.active = false;
				TransitionState.step = 0;
			}
			@Override
			public String[] getClassNamesArray(Context context){
				return context.getResources().getStringArray(R.array.activity_000_classes);
			}
		    @Override
		    public String[] getParentClassNamesArray(){
			    return getResources().getStringArray(R.array.activity_000_classes);
			}
		 	@Override
	    	protected int getDecorationType() {
		        return 1;
		    }
		    
		    @Override
	    	protected float getDecorationSize() {
		        return 1.00f;
		    }
		    
		     @Override
	    	protected DashboardAdapter createAdapter() {
		        // The activity is passed for both of the first two arguments, since it implements
		        // both OnItemClickListener and ItemSelectionCallback; "16:9" is the item aspect
		        // ratio string.
		        return new DashboardAdapter(this, this, "16:9");
		    }
		    
		    @Override
		    public void onCreate(Bundle savedInstanceState)
		    {
		        super.onCreate(savedInstanceState);

		        setToolbarTitle(R.string.Dashboard_000_activity_title);
		    }
		    
		    @Override
	    	protected String getActivityTitleForAnalytics()
		    {
		        return getString(R.string.Dashboard_000_activity_title);
		    }

			@Override
	    	protected String getActivityTypeForAnalytics()
		    {
		        return "Dashboard";
		    }
		    
		    
		    @Override
	    	protected int getBackgroundImageDrawableId()
		    {
		        // No background image: id 0 is never a valid resource id, and
		        // getBackgroundImageEnabled returns false.
		        return 0;
		    }
		    
		    @Override
	    	protected boolean getBackgroundImageEnabled()
		    {
		        return false;
		    }
		    
		    @Override
	    	protected boolean getHandleCustomWindowColor()
		    {
		        return false;
		    }
		    
		    /**
		     * Grid sizing values consumed by the base dashboard: 4 columns, 2 to 3 spans in
		     * portrait, up to 8 in landscape, and a minimum span size of 180.
		     */
		    @Override
	    	protected int getLayoutColumns()
		    {
		        return 4;
		    }

			 @Override
	    	protected int getLayoutStyle()
			{
				return 2;
			}
		    
			@Override
	    	protected int getLayoutMaxSpansLandscape()
			{
				return 8;
			}
			
			@Override
	    	protected int getLayoutMaxSpansPortrait()
			{
				return 3;
			}
		    
		    @Override
	    	protected boolean getLayoutMatchNaturalSpanSize()
		    {
		        return true;
		    }
		    @Override
	    	protected int getLayoutMinSpans()
		    {
		        return 2;
		    }
		    @Override
	    	protected float getLayoutMinSpanSize()
		    {
		        return 180;
		    }
		     	@Override
	    	protected float getLayoutMaxSpanSize()
		    {
		        return 0.00f;
		    }
		    
		    @Override
	    	protected boolean getShowAdsOnDashboard()
		    {
		        return true;
		    }
		    
		    @Override
	    	protected boolean isDetailActivity()
		    {
		    	return false;
		    }
		    
		    @Override
	    	protected boolean isHiddenActivity()
		    {
		    	return false;
		    }
		    
		    @Override
	    	protected boolean isParentReachable()
		    {
		        // Only a non-root dashboard asks parentChecker; with rootDashboard true this
		        // always yields false.
		        return !isRootDashboard() && parentChecker.isReachable(this, "material");
		    }
		
		    @Override
	    	protected boolean isRootDashboard()
		    {
		        return rootDashboard;
		    }
		    
		     @Override
	    	protected boolean isShareActionEnabled()
		    {
		        return true;
		    }
		    
		     @Override
	    	protected boolean isToolbarEnabled()
		    {
		        return true;
		    }
		    
		    @Override
			protected void setContentView(){
				setContentView(R.layout.material_dashboard_vertical_main);
			}
		    
		    private void unbindDrawables(View view)
			{
				if (view != null) {
					if (view.getBackground() != null) {
						view.getBackground().setCallback(null);
					}
					if (view instanceof ViewGroup) {
						// Children are visited before removeAllViews, because removing them first
						// would leave getChildCount at zero and skip their backgrounds.
						for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
							unbindDrawables(((ViewGroup) view).getChildAt(i));
						}
						((ViewGroup) view).removeAllViews();
					}
				}
			}

}
