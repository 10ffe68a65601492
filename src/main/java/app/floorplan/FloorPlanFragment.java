/*
 * Shows an event floor plan image with exhibitor, session and group markers on top of it, and
 * draws indoor routes between two picked exhibitors. onActivityCreated wires up the views, starts
 * the Router and loads the base image; onImageLoaded then derives the map-to-image scale, starts
 * the MarkerLoader and handles any exhibitor, session, group or route given in the arguments.
 * Every marker and the PathDrawer follow the shared imageMatrix, which onMatrixChanged refreshes
 * on each pan or zoom. A route needs both the image (scale set) and the Router (onMapReady), so
 * whichever finishes second triggers handleStartEndIntent. onPause releases the image and onResume
 * reloads it, unless the pause came from opening the location picker.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentHelper;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ModuleUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TranslationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.CustomDialog;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app74037403.R;

import database.Database;
import drawables.ScaledBitmapDrawable;
import indoormap.ExhibitorMarker;
import indoormap.GroupCountMarker;
import indoormap.GroupMarker;
import indoormap.MapMarker;
import indoormap.MarkerLoader;
import indoormap.Router;
import indoormap.RouteSegment;
import indoormap.SessionMarker;
import indoormap.ZoomLevel;
import theme.ActionBarStyle;
import localization.Localizer;

import java.util.ArrayList;
import java.util.List;

public class FloorPlanFragment extends BaseFragment implements ImageLoader.LoadCallback, ImageViewTouchBase.OnZoomChangedListener, OnClickListener, Router.RouterListener, ImageViewTouchBase.OnMatrixChangedListener {	
	private ImageViewTouch floorPlanView;
	private ViewGroup markersContainer;
	private ViewGroup groupContainer;
	private ViewGroup routeAContainer;
	private ViewGroup routeBContainer;
	private Bitmap markerBitmap;
	private Bitmap pinABitmap;
	private Bitmap pinBBitmap;
	private Bitmap arrowBitmap;
	private PathDrawer pathDrawer;
	private String mapId;
	private String eventId;
	private DbRow currentMap;
	/**
	 * Last matrix taken from the image view; marker views, the path drawer and the touch-to-image
	 * mapping all read it, so it has to be replaced whenever the view's matrix changes.
	 */
	private Matrix imageMatrix;
	/** Map height divided by the loaded image height */
	private float scale = -1f;
	
	/**
	 * Bottom panel with the from/to fields; it slides in and out under the navigate button.
	 */
	private View routePicker;
	private TextView startText;
	private TextView endText;
	
	private String startId;
	private MapMarker startMarker;
	private Router.RouteNode startNode;
	
	private String endId;
	private MapMarker endMarker;
	private Router.RouteNode endNode;
	
	/**
	 * Set before opening the location picker, so that onPause keeps the image and onResume skips
	 * the reload for that round trip.
	 */
	private boolean returningFromPicker;
	/**
	 * True while the image has been released or is being reloaded; onMatrixChanged ignores matrix
	 * changes during this time so markers keep their positions.
	 */
	private boolean loadPending;
	/** Group rows to add once the floor plan image has been loaded */
	private List<DbRow> pendingGroups;
	/** Model layer group filter id's*/
	private ArrayList<String> groupIds;
	
	/**
	 * Cached only once it is true; a false result is computed again on the next call.
	 */
	private boolean lowMemory;

	/**
	 * Markers from the MarkerLoader, in image coordinates; tap hit-testing and the group counts
	 * run over this list.
	 */
	private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	
	/**
	 * Ordered by ascending zoom, with the base image at zoom 1 first; onZoomChanged relies on that
	 * order.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();

	private Router router;

	private ZoomLevel currentLevel;

	/**
	 * Requested image edge in pixels on low-memory devices, before the 1.5 factor is applied.
	 */
	private int maxBitmapSize = 600;

	/**
	 * Set when the route came from the arguments, so navigateRoute draws it even if neither
	 * endpoint is on this map instead of offering to switch maps again.
	 */
	private boolean routeRequested;
	
	/**
	 * Quotes and escapes a value for inline SQL; a null becomes the text "null" through
	 * String.valueOf before it is escaped.
	 */
	private static String sqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Turns view coordinates into image coordinates by undoing the matrix translation and scale,
	 * then picks the nearest marker with no distance limit. Example: scale 2, translation 100,
	 * touch x 300 gives image x 100.
	 */
	private void selectMarkerAt(float x, float y)
	{
		final float viewScale = getMatrixValue(Matrix.MSCALE_X);
		final float offsetX = getMatrixValue(Matrix.MTRANS_X);
		final float offsetY = getMatrixValue(Matrix.MTRANS_Y);
		
		x = (x - offsetX) / viewScale;
		y = (y - offsetY) / viewScale;

		MapMarker closest = null;
		float distance = Float.MAX_VALUE;
				
		for (MapMarker marker : markers)
		{
			if (closest == null)
			{
				distance = marker.distanceTo(x, y);
				closest = marker;
				continue;
			}
			
			float markerDistance = marker.distanceTo(x, y);
			
			if (markerDistance < distance)
			{
				closest = marker;
				distance = markerDistance;
			}
		}
		
		if (closest != null) 
		{
			// A group marker applies the current group filter to itself; any other marker becomes
			// the single highlighted marker and the view scrolls to it.
			boolean isGroup = closest instanceof GroupMarker;
			
			if (isGroup)
				((GroupMarker)closest).selectGroups(groupIds);
			else
				closest.select();
			
			if (!isGroup) 
			{
				showMarker(closest);
				centerOnMarker(closest);
			}
		}
	}
	
	/**
	 * Treats a gesture as a tap when the finger ends within the system touch slop of where it went
	 * down, and returns false so the image view still gets the event for panning and zooming.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		private int touchSlop;
		private float downX;
		private float downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The slop is fetched on first use, because the activity may not be available when the
			// listener is built.
			if (touchSlop == 0)
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			
			int action = event.getAction();
			
			if (action == MotionEvent.ACTION_DOWN)
			{
				downX = event.getX();
				downY = event.getY();
			}
			
			// A cancelled gesture counts too, so a short press that the image view cancels can
			// still select a marker.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
			{
				float x = event.getX();
				float y = event.getY();
				
				float dx = x - downX;
				float dy = y - downY;
				
				double d = Math.sqrt(dx * dx + dy * dy);
				
				if ((int)d <= touchSlop)
					selectMarkerAt(x, y);
			}
			
			return false;
		}
	}; 	

	/**
	 * Replays the two picker results from the startId/endId arguments, then opens the picker panel
	 * and draws the route. The same Intent is reused and its "id" extra overwritten between the
	 * calls; 101 sets the start and 102 the end.
	 */
	private void handleStartEndIntent()
	{
		Bundle bundle = getArguments();
		
		if (bundle.containsKey("startId") && bundle.containsKey("endId"))
		{
			routeRequested = true;
			Intent result = new Intent();
			result.putExtra("id", bundle.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, result);
			result.putExtra("id", bundle.getString("endId"));			
			onActivityResult(102, Activity.RESULT_OK, result);
			
			showRoutePicker();
			navigateRoute();
		}	
	}
	
	/**
	 * Lets every MapMarker tagged on a child view detach itself before the views are dropped;
	 * children with no marker tag are removed without that step.
	 */
	private void clearContainer(ViewGroup container) {
		int childCount = container.getChildCount();
		
		for (int i = 0; i < childCount; i++) 
		{
			View v = container.getChildAt(i);
			
			if ((v == null) || (v.getTag() == null) || !(v.getTag() instanceof MapMarker)) 
				continue;

			((MapMarker)v.getTag()).remove();
		}
		
		container.removeAllViews();
	}

	/**
	 * Reads one of the nine 3x3 matrix entries, such as scale or translation. The view's matrix is
	 * taken on first use if no matrix has been stored yet.
	 */
	private float getMatrixValue(int index) {
		float[] matrixValues = new float[9];
		
		if (imageMatrix == null)
			imageMatrix = floorPlanView.getImageMatrix();
		
		imageMatrix.getValues(matrixValues);

		return matrixValues[index];
	}

	/**
	 * Memory class 129 MB or more is not low; below that, Samsung devices count as low only under
	 * 33 MB and all others count as low. Example: 64 MB is not low on Samsung but low elsewhere.
	 */
	private boolean isLowMemoryDevice() {		
		if (lowMemory == true)
			return true;
		
		ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		
		if (memoryClass < 129) 
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) 
				lowMemory = (memoryClass < 33);
			else
				lowMemory = true;
		}
		else
		{
			lowMemory = false;
		}

		return lowMemory;
	}
	
	/**
	 * Slides the panel down by its own height over 200 ms while hiding it, and moves the navigate
	 * button back to its resting place.
	 */
	private void hideRoutePicker()
	{
		if (routePicker.getVisibility() != View.VISIBLE)
			return;
		
		int height = routePicker.getMeasuredHeight();
		
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, height);
		translateAnimation.setDuration(200);

		routePicker.startAnimation(translateAnimation);
		routePicker.setVisibility(View.GONE);
		
		rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
	}

	
	/**
	 * Keeps the marker icon at the same size, using the bundled marker drawable when the remote
	 * image did not load.
	 */
	@SuppressWarnings("deprecation")
	private void setMarkerBitmap(Bitmap bmMarker) 
	{
		if (bmMarker == null)
		{
			Drawable image = getResources().getDrawable(R.drawable.floorplanmarker);
			markerBitmap = scaleBitmap(((BitmapDrawable)image).getBitmap());
		}
		else
			markerBitmap = scaleBitmap(bmMarker);
	}
	
	/**
	 * The picker type id is passed on as 101 for start or 102 for end, the codes onActivityResult
	 * tells apart. The flag keeps the image in memory while the picker is open.
	 */
	private void openLocationPicker(int pickerTypeId)
	{
		returningFromPicker = true;
		
		Intent intent = new Intent();
		// The map size is sent as whole numbers, so a stored width or height that is not an
		// integer string makes Integer.valueOf throw.
		intent.putExtra("mapwidth", Integer.valueOf(currentMap.getString("width", "0")));
		intent.putExtra("mapheight", Integer.valueOf(currentMap.getString("height", "0")));
		intent.putExtra("eventid", eventId);
		
		Navigator.startPickerForResult(getActivity(), intent, Navigator.LOCATION_PICKER, "", pickerTypeId);			
	}
	
	private Bitmap scaleBitmap(Bitmap bitmap)
	{
		return scaleBitmapTo(bitmap, 30, 20);
	}
	
	/**
	 * Scales proportionally from a dp-based bounding box. Example at density 2 with 30x20 dp
	 * (60x40 px): a 100x50 bitmap has ratio 2, not below 40/60, so scale is 40/100 = 0.4 and the
	 * result is 40x20.
	 */
	private Bitmap scaleBitmapTo(Bitmap bitmap, int maxWidth, int maxHeight) 
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int sMaxHeight = DisplayUtils.dpToPx(maxHeight);
		int sMaxWidth = DisplayUtils.dpToPx(maxWidth);
		
		double scale = 0;
		
		if (((double)width / (double)height) < ((double)sMaxHeight / (double)sMaxWidth))
		{
			scale = (double)sMaxWidth / (double)height;
		}
		else
		{
			scale = (double)sMaxHeight / (double)width;
		}
		
		return Bitmap.createScaledBitmap(bitmap, (int)(width * (float)scale), (int)((float)scale * height), true);
	}

	/**
	 * Loads the image for a different zoom level and keeps the user's current pan and zoom by
	 * giving the new drawable a copy of the present matrix. It does not recompute scale or reload
	 * markers, because the map coordinates stay the same.
	 */
	private void loadFloorPlanImage(String url) 
	{
        int[] maxTextureSize = new int[1];
        
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        
        // Requests half the GL texture limit, e.g. 4096 gives 2048, and 3072 after the 1.5 factor
        // below.
        int maxImageSizeAllowed = maxTextureSize[0] / 2;
        int width = maxImageSizeAllowed;
        
        // A zero result means no texture limit was reported, so the size falls back to the screen:
        // display height minus 45 dp (minus 100 more when the event has ads), or the screen width
        // minus a margin if that is larger.
        if (width == 0)
        {
        	width = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getActivity());
        	if (Database.count("ad", "eventid", AppConfig.getInstance().getEventId()) > 0)
        		width -= 100;
        	
        	int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        	
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        		screenWidth -= 300;
        	else
        		screenWidth -= 120;
        	
        	if (width <= screenWidth)
        		width = screenWidth;
        }
        
        if (isLowMemoryDevice())
        	width = maxBitmapSize;
        
        width = (int)(width * 1.5);
        
        ImageLoader.load(url, width, width, new ImageLoader.LoadCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap == null)
					return;
				
				Matrix matrix = new Matrix(imageMatrix);
				floorPlanView.setImageDrawable(new ScaledBitmapDrawable(bitmap), false, matrix, -1f);
				pathDrawer.setMatrix(imageMatrix);
				// Clearing the flag lets onMatrixChanged move markers again now that a drawable is
				// back.
				loadPending = false;
				
				if (pendingGroups != null)
				{
					ArrayList<String> selection = new ArrayList<String>();
					
					for (DbRow group : pendingGroups)
					{
						addGroupMarkers(group.getString("id"));
						selection.add(group.getString("id"));
					}
					
					updateGroupMarkers(selection);
					pendingGroups = null;
				}
			}
		});
	}

	/**
	 * The base image is always level 1 and stays first. Extra levels come from mapv2 sorted
	 * numerically ("+0") and are stored as percentages, so a zoomlevel of 150 becomes 1.5.
	 */
	private void loadZoomLevels() {
		zoomLevels.add(new ZoomLevel(1, currentMap.getString("imageurl")));
		currentLevel = zoomLevels.get(0);
		
		List<DbRow> levels = Database.queryList("mapv2", "mapid", currentMap.getString("id"), "zoomlevel +0 ASC");
		
		for (DbRow level : levels)
		{
			zoomLevels.add(new ZoomLevel(Float.valueOf(level.getString("zoomlevel")) / 100f, level.getString("imageurl")));
		}
	}
	
	/**
	 * Opens the category search under the event's exhibitorcategories group, limited to this map.
	 */
	private void openCategorySearch()
	{
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		intent.putExtra("callerClazz", Navigator.CALLER_CLASS);
		intent.putExtra("type", "parentid");
		intent.putExtra("typeid", Database.queryOne("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories").getString("id"));
		intent.putExtra("mapid", mapId);
		
		Navigator.startSearch(getActivity(), intent, Navigator.CATEGORY_SEARCH, Localizer.getText("floorplan_action_categories"), Navigator.TargetType.Activity, false);
	}
	
	/**
	 * Adds a marker to the group layer for each exhibitor on this map and event that belongs to
	 * the group. Exhibitors with both coordinates at "0" have no position and are skipped.
	 */
	private void addGroupMarkers(String groupId) 
	{
		List<DbRow> groupItems = Database.rawQuery("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlLiteral(mapId) + " AND groupid == " + sqlLiteral(groupId) + " AND exhibitors.eventid ==" + sqlLiteral(eventId));
		
		for (DbRow row : groupItems) 
		{
			if (row.getString("x1", "").equals("0") && row.getString("y1", "").equals("0"))
				continue;
			
			new MapMarker(this, row, "x1", "y1", "name", scale).show(groupContainer, markerBitmap, imageMatrix);	
		}
	}
	
	/**
	 * First image load for the map. Unlike the overload, the fragment itself is the callback, so
	 * onImageLoaded computes scale, loads markers and handles the arguments.
	 */
	private void loadFloorPlanImage() 
	{
        int[] maxTextureSize = new int[1];
        
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        
        int maxImageSizeAllowed = maxTextureSize[0] / 2;
        int width = maxImageSizeAllowed;
        
        if (width == 0)
        {
        	width = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getActivity());
        	if (Database.count("ad", "eventid", AppConfig.getInstance().getEventId()) > 0)
        		width -= 100;
        	
        	int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        	
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        		screenWidth -= 300;
        	else
        		screenWidth -= 120;
        	
        	if (width <= screenWidth)
        		width = screenWidth;
        }
        
        if (isLowMemoryDevice())
        	width = maxBitmapSize;
        
        width = (int)(width * 1.5);
        
        ImageLoader.load(currentMap.getString("imageurl"), width, width, this);
	}

	/**
	 * Measures the panel by hand, because a GONE view has no measured height yet. Width is fixed
	 * to the marker layer and height is left open, then the panel slides up by that height and
	 * lifts the navigate button above it.
	 */
	private void showRoutePicker()
	{
		if (routePicker.getVisibility() != View.GONE)
			return;
		
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		routePicker.measure(widthMeasureSpec, heightMeasureSpec);		
		int height = routePicker.getMeasuredHeight();
		
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, height, 0);
		translateAnimation.setDuration(200);
		
		routePicker.setVisibility(View.VISIBLE);
		routePicker.startAnimation(translateAnimation);
		
		rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
	}
	
	/**
	 * Stores the selection even when it is null or empty, because tap selection and the marker
	 * loader read it later. The ids become an IN list, e.g. ["5","7"] gives '5','7'.
	 */
	private void updateGroupMarkers(ArrayList<String> groupIds)
	{
		this.groupIds = groupIds;
		
		if (groupIds == null || groupIds.size() == 0)
			return;
		
		String groupIdString = "";
		
		for (String groupId: groupIds) 
		{
			if (groupIdString.length() > 0)
				groupIdString += ",";
			
			groupIdString += sqlLiteral(groupId);
		}
		
		for (MapMarker marker : markers) 
		{
			if (marker instanceof GroupMarker) 
			{
				GroupMarker groupMarker = (GroupMarker)marker;
				
				// Counts the exhibitors on the group marker's own map that belong to any selected
				// group. A count badge is placed only when the count is not zero, using scaled
				// marker coordinates.
				String query = "SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)";				
				List<DbRow> groupCountRows = Database.rawQuery(String.format(query, sqlLiteral(groupMarker.mapId), groupIdString));
				DbRow groupCountRow = groupCountRows.get(0);				
				int count = Integer.parseInt(groupCountRow.getString("count"));
				
				if (count == 0)
					continue;
				
				new GroupCountMarker(this, groupMarker.x * scale, groupMarker.y * scale, scale, count).show(groupContainer, null, imageMatrix);
			}
		}
	}
	
	private void toggleRoutePicker()
	{
		if (routePicker.getVisibility() == View.VISIBLE)		
			hideRoutePicker();
		else 
			showRoutePicker();
	}
	
	/**
	 * Moves each tagged marker view to follow the latest image matrix.
	 */
	private void updateMarkerPositions(ViewGroup container) {	
		int childCount = container.getChildCount();
		
		for (int i = 0; i < childCount; i++) 
		{
			View v = container.getChildAt(i);
			
			if ((v == null) || (v.getTag() == null) || !(v.getTag() instanceof MapMarker)) 
				continue;
			
			((MapMarker)v.getTag()).updatePosition(imageMatrix);
		}
	}
	
	/**
	 * Handles the first image load. Scale has to be set before the marker loader, the path drawer
	 * and the argument markers are built, since all of them convert map units with it.
	 */
	@Override
	public void onImageLoaded(Bitmap bitmap) {
		if (bitmap == null)
			return;
		
		// Example: a map height of 2000 units and a 1000 px image give scale 2; a zero result is
		// replaced with 1.
		scale = Math.round(Float.parseFloat(currentMap.getString("height"))) / (float) bitmap.getHeight();
		
		if (scale == 0)
			scale = 1;
		
		pathDrawer.setInitScale(scale);
		
		// The loader gets its result elsewhere, so the group markers are built inside
		// runOnUiThread, and only while the fragment is still attached to an activity.
		MarkerLoader worker = new MarkerLoader(this, new MarkerLoader.Callback() {				
			@Override
			public void onLoaded(ArrayList<MapMarker> markers) {
				FloorPlanFragment.this.markers = markers;
				
				Activity activity = getActivity();
				
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							updateGroupMarkers(groupIds);
							
							if (groupIds != null)
							{	
								for (String groupId : groupIds) 
								{
									addGroupMarkers(groupId);
								}
							}
						}	
					});
				}
			}
		}, mapId, eventId, scale);
		
		worker.start();
		
        floorPlanView.setImageDrawable(new ScaledBitmapDrawable(bitmap));
        // The matrix is read after the drawable is set, so it matches the fitted image.
        imageMatrix = floorPlanView.getImageViewMatrix();
        pathDrawer.setMatrix(imageMatrix);	         
        
        // Fill the background with the color of the image's top-left pixel
        int color = bitmap.getPixel(0, 0);        
        floorPlanView.setBackgroundColor(color);
        
        // If the router is not ready yet, onMapReady handles the start/end arguments once it is.
        if (router.isReady())
        {
        	handleStartEndIntent();
        }
                
        // Arguments for one exhibitor or one session highlight it and scroll to it; a groupid list
        // turns on the group layer for those groups.
        if (getArguments().containsKey("exhibitorid"))
        {
    		DbRow row = Database.queryOne("exhibitors", "id", getArguments().getString("exhibitorid"));
    		
    		ExhibitorMarker marker = new ExhibitorMarker(this, row, "x1", "y1", scale);
    		
    		showMarker(marker);
    		
    		centerOnMarker(marker);        	
        }
        
        if (getArguments().containsKey("sessionid"))
        {
    		DbRow row = Database.queryOne("sessions", "id", getArguments().getString("sessionid"));
    		
    		SessionMarker marker = new SessionMarker(this, row, "xpos", "ypos", scale);
    		
    		showMarker(marker);
    		
    		centerOnMarker(marker);        	
        }
                
        if (getArguments().containsKey("groupid"))
        {
        	ArrayList<String> selection = getArguments().getStringArrayList("groupid");
        	
			for (String groupId: selection) 
			{
				addGroupMarkers(groupId);
			}
			
			updateGroupMarkers(selection);
		}
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) 
	{
		// The module title is put into the arguments before the base class runs, so that class can
		// read it.
		String moduleTitle = ModuleUtils.getTitle(getActivity());
		
		if (!moduleTitle.isEmpty())
			getArguments().putString("title", moduleTitle);
		
		super.onActivityCreated(savedInstanceState);
		
		ContentHelper.attach(this, ContentHelper.lookup("72", "detail", null));
		
		// A reused root view already has its setup, so the rest runs only for a newly inflated
		// view.
		if (viewReused)
			return;
		
		TextView fromTxt = getView().findViewById(R.id.fromTxt);
		TranslationUtils.translate(fromTxt, "floorplan_label_from");
		TextView toTxt = getView().findViewById(R.id.toTxt);
		TranslationUtils.translate(toTxt, "floorplan_label_to");
		
		TextView searchText = getView().findViewById(R.id.openSearch);
		TranslationUtils.translate(searchText, "floorplan_action_categories");
		
		eventId = getArguments().getString("eventid");
		
		mapId = getArguments().getString("mapid");
		
		// The stored multiple-choice selection is cleared unless the caller asked to keep it, as
		// the cross-map route launch in navigateRoute does.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection"))
			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
		
		// With no map id given, the event's top-level map (parentId '0') is used and its id
		// adopted.
		if (mapId == null)
		{
			currentMap = Database.queryOne("map", "parentId == '0' AND eventid", eventId);
			mapId = currentMap.getString("id");
		}
		else
		{
			currentMap = Database.queryOne("map", "id", mapId);
		}
		
		floorPlanView = getView().findViewById(R.id.floorplan);
		floorPlanView.setOnTouchListener(touchListener);
		floorPlanView.setOnMatrixChangedListener(this);
		floorPlanView.setOnZoomChangedListener(this);
		floorPlanView.setFitToScreen(true);
		floorPlanView.setContentDescription(getTitle() + " " + Localizer.getText("general_label_image"));
		
		pathDrawer = getView().findViewById(R.id.pathdrawer);
		
		markersContainer	= getView().findViewById(R.id.markerscontainer);
		groupContainer		= getView().findViewById(R.id.groupcontainer);
		routeAContainer		= getView().findViewById(R.id.routeacontainer);
		routeBContainer		= getView().findViewById(R.id.routebcontainer);
		
		routePicker = getView().findViewById(R.id.routepicker);
		startText = getView().findViewById(R.id.start);
		endText = getView().findViewById(R.id.end);
		
		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);
		
		getView().findViewById(R.id.bottombar).setBackgroundColor(Localizer.getColor("actionbarBackgroundColor"));
		
		TextView button = getView().findViewById(R.id.openSearch);
		button.setTextColor(Localizer.getColor("actionbarContentColor"));
		button.setOnClickListener(this);
		
		button = getView().findViewById(R.id.clearFilter);
		button.setTextColor(Localizer.getColor("actionbarContentColor"));
		button.setOnClickListener(this);
		TranslationUtils.translate(button, "general_alert_button_cancel");
				
		// A themed marker image loads asynchronously and replaces markerBitmap when it arrives;
		// until then markerBitmap stays unset.
		String url = Localizer.getStyleValue("navigationMarker");
		
		if (StringUtils.isEmpty(url))
		{
			Drawable image = getResources().getDrawable(R.drawable.floorplanmarker);
			markerBitmap = scaleBitmap(((BitmapDrawable)image).getBitmap());
		}
		else
		{
			ImageLoader.load(url, new ImageLoader.LoadCallback() {
				
				@Override
				public void onImageLoaded(Bitmap bitmap) {
					setMarkerBitmap(bitmap);
				}
			});
		}
				
		pinABitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		pinABitmap = scaleBitmap(pinABitmap);

		pinBBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		pinBBitmap = scaleBitmap(pinBBitmap);

		arrowBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		arrowBitmap = scaleBitmapTo(arrowBitmap, 40, 40);
		
		// The router loads its graph in the background and reports back through onMapReady.
		router = new Router(mapId, eventId);
		router.start(getActivity(), this);
		
		// The category search button is shown only if some group has an exhibitor with a position
		// on a map in this event.
		String query = "SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlLiteral(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE";
		List<DbRow> groups = Database.rawQuery(query);
		if(groups.size() == 0)
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		
		// Navigation is offered only when routing paths exist at all.
		if (Database.countRows("indoor_routing_paths") == 0)
		{
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		}
		else
		{
			ViewUtils.setupAction(this, R.id.openNavigate, R.drawable.navigate, Localizer.getText("floorplan_action_navigate"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();					
				}
			});
		}
		
		// Zoom levels must be filled first, because onResume and onZoomChanged read currentLevel.
		loadZoomLevels();
		loadFloorPlanImage();
		
		if (!moduleTitle.isEmpty())
		{
			// Show the groups that were selected through the module selection
			String pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
			if(pref.startsWith(","))
				pref = pref.replaceFirst(",", "");
			
			// Example: ",group:5,group:7" loses its leading comma and becomes "'5','7'", which
			// splits into ids 5 and 7 once the quotes are stripped. An empty preference gives one
			// empty id.
			String itemids = pref.equals("")?pref:"'"+pref.replaceAll("group:", "").replaceAll(",", "','")+"'";
			ArrayList<String> selection = new ArrayList<String>();
			
			for (final String groupId: itemids.split(",")) 
			{
				// Each group's markers are added 300 ms later, on this thread's looper.
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						addGroupMarkers(groupId.replaceAll("'", ""));
					}
				}, 300);
				selection.add(groupId.replaceAll("'", ""));
			}
			
			pendingGroups = null;	
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK)
			return;
		
		// Results with code 103 are ignored here.
		if (requestCode == 103)
			return;
		
		// Picking a start or end exhibitor drops the highlighted marker, the drawn route and both
		// pins, since any route shown before is now stale.
		if (requestCode == 101 || requestCode == 102)
		{
			clearContainer(markersContainer);
			
			pathDrawer.setRoute(null, null);
			
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			
			DbRow row = Database.queryOne("exhibitors", "id", data.getExtras().getString("id"));
			
			// Finds the routing point nearest the exhibitor on the exhibitor's map by squared
			// distance. Example: exhibitor (10,20) and point (13,24) give 9 + 16 = 25. With no
			// points the node stays null, and navigateRoute then reports that no route is
			// possible.
			List<DbRow> closestRows = Database.rawQuery(String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1", sqlLiteral(row.getString("x1")), sqlLiteral(row.getString("y1")), sqlLiteral(row.getString("mapid"))));

			Router.RouteNode node = null;
			
			if (closestRows.size() > 0) 
			{
				DbRow closestRow = closestRows.get(0);
				
				node = new Router.RouteNode(closestRow.getString("id"), closestRow.getString("mapid"), closestRow.getString("x"), closestRow.getString("y"));
			}
		
			if (requestCode == 101) 
			{
				startText.setText(row.getString("name"));				
				
				startNode = node;
				startMarker = null;
				startId = row.getString("id");
				
				// A marker is kept only when the exhibitor is on the map shown here; a null marker
				// tells navigateRoute that this end lies on another map.
				if (row.getString("mapid").equals(mapId))
				{
					startMarker = new MapMarker(this, row, "x1", "y1", "name", scale);
				}
			}
			else
			{
				endText.setText(row.getString("name"));
				
				endNode = node;
				endMarker = null;
				endId = row.getString("id");
				
				if (row.getString("mapid").equals(mapId))
				{
					endMarker = new MapMarker(this, row, "x1", "y1", "name", scale);
				}
			}
		}
	}
	
	/**
	 * Scrolls so the marker's screen position lands in the middle of the view. Example: x 100,
	 * scale 2, offset 50, width 800 puts it at 250 on screen, so the scroll of 150 brings it to
	 * 400.
	 */
	public void centerOnMarker(MapMarker marker)
	{
		final float viewScale = getMatrixValue(Matrix.MSCALE_X);
		final float offsetX = getMatrixValue(Matrix.MTRANS_X);
		final float offsetY = getMatrixValue(Matrix.MTRANS_Y);

		int height = floorPlanView.getMeasuredHeight();
		int width = floorPlanView.getMeasuredWidth();
		
		floorPlanView.scrollBy(-((marker.x * viewScale)) + (width / 2) - offsetX, -((marker.y * viewScale)) + (height / 2) - offsetY, 1000.0);
		floorPlanView.invalidate();
	}
	
	/**
	 * Only one highlighted marker is shown at a time.
	 */
	public void showMarker(MapMarker marker)
	{
		clearContainer(markersContainer);
		marker.show(markersContainer, markerBitmap, imageMatrix);
	}
	
	/**
	 * The inflated view is kept across view recreation. When it still has an old parent it is
	 * detached and marked reused, so onActivityCreated skips its setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(rootView == null)
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
		else
		{
		    if (rootView.getParent() != null) {
		        ((ViewGroup) rootView.getParent()).removeView(rootView);
		        viewReused = true;
		    }
		}
		
		return rootView;
	}
	

	/**
	 * Needs both route nodes. When neither endpoint is on this map and the route was not passed
	 * in, it offers to open the start node's map with startId/endId, which that map's fragment
	 * replays through handleStartEndIntent.
	 */
	public void navigateRoute() {
		if (startNode == null || endNode == null) {
			AlertDialogs.showMessage(getActivity(), false, Localizer.getText("floorplan_alert_title_route_calculation"), Localizer.getText("floorplan_alert_message_route_could_not_be_calculated"));
			
			return;
		}
		
		if (startMarker == null && endMarker == null && !routeRequested) 
		{			
			CustomDialog.ConfirmListener confirmListener = new CustomDialog.ConfirmListener() {
				
				@Override
				public void onConfirm(View v, CustomDialog dialog) {
					
					dialog.dismiss();
					
					returningFromPicker = false;
					floorPlanView.setImageDrawable(null);
					
					Intent intent = new Intent();
					intent.putExtra("eventid", eventId);
					intent.putExtra("mapid", startNode.mapId);
					
					intent.putExtra("startId", startId);
					intent.putExtra("endId", endId);
					intent.putExtra("doNotRemoveSelection", true);
					Navigator.startTargetActivity(getActivity(), intent, Navigator.CALLER_CLASS, Database.queryOne("map", "id", startNode.mapId).getString("title"));
				}
			};

			AlertDialogs.showConfirm(getActivity(), false, "", String.format(Localizer.getText("floorplan_alert_message_go_to_android"),Database.queryOne("map", "id", startNode.mapId).getString("title")),
					Localizer.getText("general_alert_button_ok"), Localizer.getText("general_alert_button_cancel"),confirmListener,null);
			
			return;
		}
		Analytics.tracker.trackEvent("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);
		clearContainer(routeAContainer);
		clearContainer(routeBContainer);		
		
		router.setStart(startNode);
		List<Router.RouteNode> route = router.calculateRoute(endNode);
		
		if (route == null) {
			AlertDialogs.showMessage(getActivity(),false, Localizer.getText("floorplan_alert_title_route_calculation"), Localizer.getText("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}
		
		// Exhibitors on this map are added as the first and last points, with marker coordinates
		// multiplied by scale to turn them back into map units.
		if (startMarker != null)
		{
			route.add(0, new Router.RouteNode(startId, mapId, "" + (int)(startMarker.x * scale), "" + (int)(startMarker.y * scale)));
		}
		
		if (endMarker != null)
		{
			route.add(new Router.RouteNode(endId, mapId, "" + (int)(endMarker.x * scale), "" + (int)(endMarker.y * scale)));
		}

		pathDrawer.setRoute(route, mapId);
		
		// Add start marker
		if (startMarker == null)
		{
			for (int i = 0, l = route.size(); i < l; i++) 
			{
				Router.RouteNode node = route.get(i);
				
				if (node.mapId.equals(mapId))
				{
					String nextMapId = route.get(i - 1).mapId;
					RouteSegment startSegment = new RouteSegment(FloorPlanFragment.this, node.x, node.y, scale, nextMapId, eventId, startId, endId);					
					startSegment.show(routeAContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		}
		else
		{
			startMarker.show(routeAContainer, pinABitmap, imageMatrix);
		}
		
		// Add end marker
		if (endMarker == null)
		{
			for (int i = route.size() - 1; i >= 0; i--) 
			{
				Router.RouteNode node = route.get(i);
				
				if (node.mapId.equals(mapId))
				{
					String nextMapId = route.get(i + 1).mapId;
					RouteSegment endSegment = new RouteSegment(FloorPlanFragment.this, node.x, node.y, scale, nextMapId, eventId, startId, endId);
					endSegment.show(routeBContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		}
		else
		{
			endMarker.show(routeBContainer, pinBBitmap, imageMatrix);
		}		
	}
	
	/**
	 * Scale leaves -1 only after the image has loaded, so the route arguments are handled here
	 * only if the image came first.
	 */
	@Override
	public void onMapReady() {
		if (scale != -1f)
			handleStartEndIntent();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Except during the picker round trip, the image is released a second later to free
		// memory, keeping the matrix so the later reload can restore the same view.
		if (!returningFromPicker) 
		{
			loadPending = true;
			
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					floorPlanView.setImageDrawable(null, false, imageMatrix, -1f);
				}
			}, 1000);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.tracker.setLauncher("launcher", getArguments().getString("launcherid", null));
		
		// Reloads the zoom level shown before the pause, not the base image.
		if (loadPending && !returningFromPicker)
			loadFloorPlanImage(currentLevel.imageUrl);
	
		returningFromPicker = false;
		
		String moduleTitle = ModuleUtils.getTitle(getActivity());	
		// Without a module title the filter button is hidden, the title is refreshed from the map
		// or launcher, and the highlighted and group markers are cleared. With a module title the
		// group layer is rebuilt from the stored selection.
		if(moduleTitle.isEmpty())
		{
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
			
			String title = "";
			
			if (mapId == null)
			{
				title = Database.queryOne("launchers", "moduletypeid", "72").getString("title", "");
			}
			else
			{
				currentMap = Database.queryOne("map", "id", mapId);
				title = currentMap.getString("title", "");
			}

			clearContainer(markersContainer);
			clearContainer(groupContainer);
			
			ActionBar actionbar = ((TCActivity)getActivity()).getTcActionBar();
			actionbar.setTitle(title);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarStyle().createBackground(getActivity())));
		}
		else
		{
			ActionBar actionbar = ((TCActivity)getActivity()).getTcActionBar();
			actionbar.setTitle(moduleTitle);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarStyle().createBackground(getActivity())));
			
			groupIds = null;
			String pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");			
			if(pref.startsWith(","))
				pref = pref.replaceFirst(",", "");
			
			String itemids = pref.equals("")?pref:"'"+pref.replaceAll("group:", "").replaceAll(",", "','")+"'";
			ArrayList<String> selection = new ArrayList<String>();
			
			for (final String groupId: itemids.split(",")) 
			{
				addGroupMarkers(groupId.replaceAll("'", ""));
				selection.add(groupId.replaceAll("'", ""));
				
			}
			
			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
			
			updateGroupMarkers(selection);
			pendingGroups = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
	    {	
	    	case R.id.from:	openLocationPicker(101);	break;	    	
	    	case R.id.to:	openLocationPicker(102); break;    	
	    	case R.id.navigate:	navigateRoute();	break;
	    	case R.id.openSearch:	openCategorySearch();	break;
	    	// Clears the group filter everywhere it is kept: the shared preference, the arguments,
	    	// the activity intent and the field. The navigator then resets the selection.
	    	case R.id.clearFilter:	 

			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
			getArguments().remove("groupid");
			getActivity().getIntent().removeExtra("groupid");
			groupIds = null;
			Navigator.clearSelection(getActivity(), this);
			
			break;
	    	// Clearing either end also removes the drawn route and both pins, because a route
	    	// needs both ends.
	    	case R.id.clearStart:
	    		pathDrawer.setRoute(null, null);
	    		startNode = null;
	    		startMarker = null;
	    		startId = null;
				
				clearContainer(routeAContainer);
				clearContainer(routeBContainer);
				
				startText.setText("");	
	    		break;
	    	case R.id.clearEnd:
	    		pathDrawer.setRoute(null, null);
	    		endNode = null;
	    		endMarker = null;
	    		endId = null;
				
				clearContainer(routeAContainer);
				clearContainer(routeBContainer);
				
				endText.setText("");
				
	    		break;
	    }
	}	
	
	/**
	 * Chooses the highest level whose zoom is below the current zoom. Example: with levels 1, 1.5
	 * and 2.5, a zoom of 2 picks 1.5. The image is reloaded only when the level changes.
	 */
	@Override
	public void onZoomChanged(float zoomValue) {
		if (zoomLevels.size() < 2)
			return;
		
		ZoomLevel newLevel = null;
		
		for (ZoomLevel zoomLevel : zoomLevels) 
		{
			if (zoomLevel.zoom < zoomValue)
				newLevel = zoomLevel;
		}

		if (newLevel == null || newLevel.zoom == currentLevel.zoom)
			return;

		currentLevel = newLevel;

		loadFloorPlanImage(newLevel.imageUrl);
	}

	/**
	 * Ignored while the image is released or reloading, so markers are not moved to an empty
	 * view's matrix.
	 */
	@Override
	public void onMatrixChanged(Matrix matrix) {		
		if (loadPending)
			return;
		
		imageMatrix = matrix;
		pathDrawer.setMatrix(imageMatrix);
		
		updateMarkerPositions(markersContainer);
		updateMarkerPositions(groupContainer);
		updateMarkerPositions(routeAContainer);
		updateMarkerPositions(routeBContainer);
	}
}
