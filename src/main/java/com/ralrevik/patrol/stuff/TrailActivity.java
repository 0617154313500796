/*
 * Shows one member's recorded track for a chosen day on an AMap map. The member id and name come
 * from intent extras, and the day starts as today. fetchTrailList posts the user id and the day's
 * bounds to getTrack, appends the points to trailsArray and the drawer list, and renderOnMap draws
 * one marker per point plus a dotted polyline, then centres on the last point. In the drawer, row
 * 0 redraws all points and row n moves to marker n-1. Picking a date clears every list and the map
 * before fetching again, and lifecycle calls are passed on to the MapView.
 */
package com.ralrevik.patrol.stuff;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.patrol.datamodel.TrailObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailActivity extends BaseActivity  {
	public final static String MEMBER_ID = "member_id";
    public final static String MEMBER_NAME = "member_name";
	private MapView mapView;
	private ActionBar mActionBar;
	MenuItem mMarkerChooser;

	DrawerLayout mDrawer;
	ListView mListView;
	SimpleAdapter mAdapter;
	/**
	 * One shared row placed first in simpleList; because it takes list position 0, every point row
	 * sits one place after its marker index.
	 */
	Map<String,String> allItemChoice = new HashMap<>();

	String sUserID;
	String sUserName;
	/**
	 * Kept as yyyy-MM-dd, because the date menu parses it by fixed substrings and fetchTrailList
	 * appends clock times to it.
	 */
	String dayChoosed;

	private AMap aMap;
	private GeocodeSearch geocoderSearch;
	private BitmapDescriptor mLatestBitmapDes;
	private BitmapDescriptor mNormalBitmapDes;
	/**
	 * trailsArray holds the fetched points, while markerArray and latLngArray are rebuilt from it
	 * by renderOnMap in the same order.
	 */
	List<TrailObject> trailsArray;
	List<Marker> markerArray;
	List<LatLng> latLngArray;

	/**
	 * Backs the drawer adapter, with row 0 being allItemChoice whenever any point was returned.
	 */
	List<Map<String, String>> simpleList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		sUserID = getIntent().getStringExtra(MEMBER_ID);
		sUserName = getIntent().getStringExtra(MEMBER_NAME);

		setContentView(R.layout.trail_activity_layout);
		mapView = findViewById(R.id.mapview_id);
		// The MapView must get its onCreate with the saved state before getMap is called in
		// initialDatas.
		mapView.onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupViews() {
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");
		dayChoosed = sformat.format(new Date());

		mActionBar.setTitle(sUserName);
		mActionBar.setSubtitle(dayChoosed);

		mDrawer = findViewById(R.id.trail_drawer_layout);
		mListView = findViewById(R.id.trail_list);
	}

	@Override
	public void initialDatas() {
		mLatestBitmapDes = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		// Hue 240 gives blue markers for earlier points, while the latest point uses red.
		mNormalBitmapDes = BitmapDescriptorFactory.defaultMarker(240.0F);

		aMap = mapView.getMap();

		trailsArray = new ArrayList<>();
		latLngArray = new ArrayList<>();
		markerArray = new ArrayList<>();
		simpleList = new ArrayList<>();

		allItemChoice.put("time","全部");

		aMap.setMaxZoomLevel(19);//设置最大缩放等级为19
		aMap.moveCamera(CameraUpdateFactory.zoomTo(14)); //设置希望展示的地图缩放级别

		aMap.setOnMarkerClickListener( new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// marker 对象被点击时回调的接口
				// 返回 true 则表示接口已响应事件，否则返回false
				jumpAnimation(marker);
				// Returning false keeps the map's default click handling in addition to the jump.
				return false;
			}
		});


		mAdapter = new SimpleAdapter(this, simpleList, android.R.layout.simple_list_item_1,
				new String[] {"time"}, new int[] {android.R.id.text1});
		// Set the list's click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				mDrawer.closeDrawer(GravityCompat.START);
				// Row 0 is the all-points row, so the whole track is redrawn.
				if (position == 0) {
					renderOnMap(trailsArray);
					return;
				};
				// Subtracting 1 skips the all-points row: drawer row 3 maps to markerArray index
				// 2, the third point.
				Marker marker = markerArray.get(position-1);
			if (null != marker) {
					renderMarker(marker);
				}
			}
		});
		mListView.setAdapter(mAdapter);
		try {
			geocoderSearch = new GeocodeSearch(this);
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdateUI() {
		// Fetches only while nothing is loaded; otherwise it redraws the cached points without a
		// request.
		if (trailsArray.isEmpty()){
			fetchTrailList();
		}else{
			renderOnMap(trailsArray);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trail_menu, menu);
		 mMarkerChooser = menu.findItem(R.id.marker_chooser);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.date_chooser) {
			if( mDrawer.isDrawerOpen(GravityCompat.START)==true){
				mDrawer.closeDrawer(GravityCompat.START);
			}
			// With the yyyy-MM-dd layout, chars 0–3 are the year, 5–6 the month and 8–9 the day;
			// the month is 1-based here, so the dialog receives month - 1 and onDateSet adds 1
			// back.
			int year = Integer.valueOf(dayChoosed.substring(0,4));
			int month = Integer.valueOf(dayChoosed.substring(5,7));
			int day =  Integer.valueOf(dayChoosed.substring(8,10));

			DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dPicker, int y, int m, int dayOfMonth) {
					dayChoosed =  String.format("%d-%02d-%02d", y,m+1,dayOfMonth);
					mActionBar.setSubtitle(dayChoosed);
					// fetchTrailList appends rather than replaces, so every list and the map are
					// emptied first; without this the previous day's points would mix with the new
					// ones.
					trailsArray.clear();
					markerArray.clear();
					latLngArray.clear();
					simpleList.clear();
					mAdapter.notifyDataSetChanged();
					aMap.clear();

					fetchTrailList();
				}
			}, year, month - 1, day);
			// Capping at the current time stops future days from being picked.
			datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
			datePickerDialog.show();
		} else if (item.getItemId() == R.id.marker_chooser) {
			if( mDrawer.isDrawerOpen(GravityCompat.START)==true){
				mDrawer.closeDrawer(GravityCompat.START);
			}else {
				mDrawer.openDrawer(GravityCompat.START);
			}
		}

		return super.onOptionsItemSelected(item);
	}
	private void renderMarker(Marker marker){
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
		marker.showInfoWindow();
		jumpAnimation(marker);
	}

	/**
	 * Needs a non-empty list, since the last step reads the final element of latLngArray; callers
	 * only reach it when trailsArray has points.
	 */
	private void renderOnMap(List<TrailObject> trails){
		aMap.clear();
		latLngArray.clear();
		markerArray.clear();

		for (int i=0;i<trails.size();i++) {
			TrailObject trailObject = trails.get(i);
			int iMarkerSize = trails.size();

			MarkerOptions markerOptions =  new MarkerOptions();
			// With three points, indexes 0 and 1 get the normal icon and index 2, the newest, gets
			// the red one.
			if(i < (iMarkerSize-1)){
				markerOptions.icon(mNormalBitmapDes);
			}else { //最后一个是最新
				markerOptions.icon(mLatestBitmapDes);
			}

			LatLng latLng = new LatLng(trailObject.getLatitude(), trailObject.getLongitude());
			latLngArray.add(latLng);
			markerOptions.position(latLng);
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.snippet(trailObject.getAddress());
			// The 1-based number matches the drawer row text, so marker 2 is labelled like row "2.
			// …".
			markerOptions.title(String.format("%d- %s",i+1, trailObject.getTime()));
			markerOptions.period(60);

			Marker marker = aMap.addMarker(markerOptions);
			marker.showInfoWindow();
			markerArray.add(marker);
		}

		PolylineOptions polylineOptions = new PolylineOptions().addAll(latLngArray).setDottedLine(true).setDottedLineType(1).color(Color.BLUE).width(20);
		aMap.addPolyline(polylineOptions);
		// Zoom is reset first, then the camera moves to the latest point.
		aMap.animateCamera(CameraUpdateFactory.zoomTo(14));
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLngArray.get(latLngArray.size()-1)));
	}

	/**
	 * Requests the whole selected day, from 00:00:00 to 23:59:59, and appends results to the
	 * current lists; callers clear them beforehand when changing day.
	 */
	private void fetchTrailList(){
	  final String sToken = AppBase.getInstance().getAccount().getToken();
	  Map<String,String> paramap = new HashMap<>();
	  paramap.put("userId",sUserID);
	  paramap.put("startTime",dayChoosed+" 00:00:00");
	  paramap.put("endTime",dayChoosed+" 23:59:59");
	  Rx2ANRequest.PostRequestBuilder builder =  Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+"/app/appOperate/getTrack")
				.addHeaders("Authorization", sToken)
				.addBodyParameter(paramap);
	  
	   builder.build()
	   .getAsJSONObject(new JSONObjectRequestListener() {
		    @Override
			public void onResponse(JSONObject response) {
				Tools.print("xy", "/app/appOperate/getTrack" + response.toString());
			    String sCode = response.optString("code");
				if (sCode.equals("200")) {
					JSONArray datas = response.optJSONArray("data");
					// The all-points row is added only when the day has data, keeping the row
					// offset in line with the markers.
					if (datas.length()>0){
						simpleList.add(allItemChoice);
					}

					for (int i = 0;i<datas.length() ;i++) {
						JSONObject jtrail = datas.optJSONObject(i);
						TrailObject trailObject = new TrailObject(jtrail);
						trailsArray.add(trailObject);

						Map<String,String> menuItem = new HashMap<>();
						menuItem.put("time",String.format("%d. %s",i+1,trailObject.getTime()));
						simpleList.add(menuItem);
					}
					// mMarkerChooser is assigned in onCreateOptionsMenu, so this step needs the
					// menu to exist before the response arrives.
					if (trailsArray.isEmpty()) {
						Tools.showInfoDialog(TrailActivity.this,"该日没有轨迹数据");
						mMarkerChooser.setVisible(false);
						mListView.setItemChecked(0 , true);
					} else {
						mMarkerChooser.setVisible(true);
						renderOnMap(trailsArray);
					}
					mAdapter.notifyDataSetChanged();

			    } else if(sCode.equals("600")){
					AppBase.getInstance().backToLogin(TrailActivity.this);
				} else {
					String sMsg = response.optString("msg");
					Tools.showInfoDialog(TrailActivity.this,sMsg);
			    }
		      }
		    @Override
			public void onError(ANError anError) {
				Tools.showInfoDialog(TrailActivity.this,String.format("Error Code = %d", anError.getErrorCode()));
		   }
	   });
   }
	 private void growAnimation(Marker marker) {
		 //参数1为x轴初始的缩放比例，参数2为x轴最终的缩放比例，
		 //参数3为y轴初始的缩放比例，参数4为y轴最终的缩放比例。
		 ScaleAnimation animation =new ScaleAnimation(1, 2, 1, 2);
		 // The marker grows to twice its size in both axes over 1000 ms at a constant rate.
		 animation.setInterpolator(new LinearInterpolator());
		 //整个移动所需要的时间
		 animation.setDuration(1000);
		 //设置动画
		 marker.setAnimation(animation);
		 //开始动画
		 marker.startAnimation();
	 }

	/**
	 * marker点击时跳动一下
	 */
	public void jumpAnimation(final Marker marker) {
		final LatLng markerLatlng = marker.getPosition();
		// The marker is projected to screen pixels and moved up 125 dp, since screen y grows
		// downward, then converted back to the map position it jumps toward.
		Point markerPoint = aMap.getProjection().toScreenLocation(markerLatlng);
		markerPoint.y -= dip2px(TrailActivity.this, 125);
		LatLng target = aMap.getProjection().fromScreenLocation(markerPoint);
		TranslateAnimation translateAnimation = new TranslateAnimation(target);
		translateAnimation.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float input) {
				// 模拟重加速度的interpolator
				if (input <= 0.5) {
					// The curve goes 0 → 0.5 → 0, so the marker rises about half the distance and
					// lands back in place: input 0.25 gives 0.375, 0.5 gives 0.5, 0.75 gives about
					// 0.067 and 1 gives 0.
					return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
				} else {
					return (float) (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input)));
				}

			}
		});
		// 整个移动所需要的时间
		translateAnimation.setDuration(600);
		/*设置跳动动画*/
		marker.setAnimation(translateAnimation);
		marker.startAnimation();
	}

	private static int dip2px(Context context, float dipValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 2.0, 125 dp gives
		// 250.5, which becomes 250.
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MapView has to receive each lifecycle call of the activity to pause, resume, save
		// and release the map.
		mapView.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
