/*
 * Shows live buses heading for one bus stop. The stop comes from the "busstopid" extra, an index
 * into Splashactivity.busStops, or, without it, from the first location fix, which picks the
 * nearest stop. getBuses fetches the buses of that stop's route, redraws the route, the stop and
 * up to three bus markers, fills three arrival rows and zooms to fit them; its reply schedules the
 * next fetch ten seconds later through startProcess and the Timer tm. onPause stops location
 * updates and cancels the timer, and onResume makes a new timer and restarts polling once a stop
 * is chosen.
 */
package mm.technomation.citytransitconsumer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.aquery.AQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mm.technomation.mmtext.mmtext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MainActivity extends AppCompatActivity implements LocationListener {
    MapView map;
    AQuery aq;
    IMapController mapController;
    MyLocationNewOverlay mLocationOverlay;
    LocationManager locationManager;
    /**
     * Set by the first location fix handled; while it and selectedBusStop are both null,
     * onLocationChanged chooses the stop.
     */
    Location currentLocation=null;
    /**
     * Last parsed list of buses from the feed, replaced by each successful fetch.
     */
    JSONArray buses=null;
    /**
     * The stop whose route is polled; once set, by the extra or by the first fix, later location
     * fixes no longer change it.
     */
    private JSONObject selectedBusStop=null;
    /**
     * Created here and again in onResume, because onPause cancels it and sets it to null; it is
     * null only while the screen is paused.
     */
    Timer tm=new Timer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Splashactivity.busStops == null || Splashactivity.routes == null) {
            // The start screen's lists are gone (the process was recreated): go back to it, which
            // loads them again.
            finish();
            return;
        }
        aq = new AQuery(this);
        map = findViewById(R.id.map);
        // 256 pixels scaled by screen density, e.g. 768 at density 3.0.
        int tileSize = (int)(256*getBaseContext().getResources().getDisplayMetrics().density);
        PSTileSource tileSource = new PSTileSource("PSXSRC",10,18,tileSize,".png",new String[]{"http://maptiles.example/"},"1234",512);
        tileSource.setLayer("en");
        map.setTileSource(tileSource);
        map.setTilesScaledToDpi(true);
        // The maximum zoom equals the starting zoom of 14, so the map starts fully zoomed in.
        map.setMaxZoomLevel(14.0);
        mapController = map.getController();
        mapController.setZoom(14);
        mapController.setCenter(new GeoPoint(16.850000, 96.180000));
        map.setMultiTouchControls(true);
        map.setFocusable(false);
        mLocationOverlay=new MyLocationNewOverlay(new GpsMyLocationProvider(this),map);
        Resources resources = getResources();
        Bitmap icon = null;
        // The person picture serves as both the standing and the moving icon; if the drawable
        // can't be found, both are null.
        Drawable personDrawable = ResourcesCompat.getDrawable(resources, R.drawable.person, null);
        if (personDrawable != null) {
            icon = ((BitmapDrawable) personDrawable).getBitmap();
        }
        mLocationOverlay.setDirectionArrow(icon, icon);
        mLocationOverlay.enableMyLocation();
        map.getOverlays().add(mLocationOverlay);
        locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
        // Without either location permission onCreate stops here: no network updates are
        // requested, and the "busstopid" extra and the mmtext pass below are skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Network fixes with a 1000 ms and 10 m minimum between updates; onResume adds GPS fixes
        // at 2000 ms and 10 m, and both feed onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10,  this);
        // -1 means no stop was passed in; any other value indexes Splashactivity.busStops.
        int busStopIndex=getIntent().getIntExtra("busstopid",-1);
        if(busStopIndex!=-1){
            this.selectedBusStop=Splashactivity.busStops.optJSONObject(busStopIndex);
            aq.id(R.id.currentBusStop).text(this.selectedBusStop.optString("myanmarName"));
            aq.id(R.id.locating).hide();
            aq.id(R.id.progressBar).hide();
            // A stop given here is polled at once, and since selectedBusStop is now set, location
            // fixes leave it unchanged.
            this.getBuses();
        }
        mmtext.prepareActivity(this,mmtext.TEXT_UNICODE,true,true);
    }
    /**
     * Schedules one fetch 10000 ms ahead, not a repeating task; polling goes on only because each
     * reply calls this again. The timer thread hands the work to the UI thread because getBuses
     * changes views.
     */
    public void startProcess(){
        // A canceled Timer can't take new tasks, so a new one is made when none is there.
        if(tm==null){
            tm=new Timer();
        }
        tm.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getBuses();
                    }
                });
            }
        },10000);
    }
    /**
     * Clears all overlays, draws the route's geojson coordinates, read as [longitude, latitude]
     * pairs, as a red line, then adds arrow markers along it.
     */
    public void renderRoute(JSONObject route){
        map.getOverlayManager().clear();
        try {
            String json = route.optString("geojson");
            JSONObject collection = new JSONObject(json);
            JSONObject geometry = new JSONObject(collection.optString("geometry"));
            JSONArray arr = new JSONArray(geometry.optString("coordinates"));
            List<GeoPoint> wayPoint = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONArray temp = arr.optJSONArray(i);
                wayPoint.add(new GeoPoint(temp.optDouble(1), temp.optDouble(0)));
            }
            Polyline polyline = new Polyline();
            polyline.setPoints(wayPoint);
            polyline.setColor(Color.RED);
            polyline.setWidth(5);
            map.getOverlays().add(polyline);
            // Direction arrows along the route, at least 1 km apart
            GeoPoint lastPoint=wayPoint.get(0);
            for(int i=1;i<wayPoint.size();i++){
                try {
                    Location location1=new Location("p");
                    location1.setLongitude(wayPoint.get(i-1).getLongitude());
                    location1.setLatitude(wayPoint.get(i-1).getLatitude());
                    Location location2=new Location("p");
                    location2.setLongitude(wayPoint.get(i).getLongitude());
                    location2.setLatitude(wayPoint.get(i).getLatitude());
                    // Bearing in degrees from vertex i-1 toward vertex i; it sets the rotation of
                    // an arrow placed at vertex i-1.
                    float bearing = location1.bearingTo(location2);
                    // An arrow goes on vertex i-1 only when it lies more than 1000 m from the last
                    // arrow, or from the first vertex; e.g. vertices at 0, 600, 1100, 1700 and
                    // 2000 m along a straight line get one arrow, at 1100 m, since 1700 is only
                    // 600 m past it and the last vertex is never tested.
                    if (wayPoint.get(i - 1).distanceToAsDouble(lastPoint) > 1000) {
                        lastPoint = wayPoint.get(i - 1);
                        Marker marker = new Marker(map);
                        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                return false;
                            }
                        });
                        marker.setPosition(wayPoint.get(i - 1));
                        marker.setAnchor(.5f, .5f);
                        marker.setIcon(getResources().getDrawable(R.drawable.arrow));
                        marker.setRotation(-bearing);
                        map.getOverlays().add(marker);
                    }
                }
                catch (Exception ex2){
                    break;
                }
            }
        }catch (Exception ex){
            ex.getMessage();
        }
    }
    public void getBuses(){
        this.aq.id(R.id.progressBar).show();
        // The timer current when the request goes out; onPause nulls tm and onResume makes a new
        // one, so a different value at reply time means the screen was paused meanwhile.
        Timer poller=tm;
        // The stop's "route" value is sent as the route query parameter.
        this.aq.ajax("http://www.bus-feed.example/public/get-buses?route="+selectedBusStop.optString("route")).get().response((data,error)->{
            aq.id(R.id.progressBar).hide();
            aq.id(R.id.buslayout).show();
            aq.id(R.id.buseslayout).show();
            // The next poll is scheduled before parsing, so polling continues even when a response
            // fails; a reply to a request sent before a pause schedules none, as onResume does.
            if(poller!=null&&poller==tm) this.startProcess();
            // An empty body counts as failure and shows the error's message as a toast.
            if(data.isEmpty()){
                aq.toast(error.getMessage());
            }
            else{
                try {
                    this.buses=new JSONArray(data);
                    // The nearest bus has the smallest positive gap between the stop's "distance"
                    // and its own "dist"; e.g. a stop at 5000 and buses at 4200, 5300 and 3000
                    // give gaps 800, -300 and 2000, so index 0 with 800. Gaps of zero or less are
                    // skipped.
                    int stopDistance=this.selectedBusStop.optInt("distance");
                    int nearestDistance=Integer.MAX_VALUE;
                    int index=-1;
                    for(int i=0;i<this.buses.length();i++){
                        int currentDistance=stopDistance-this.buses.optJSONObject(i).optInt("dist");
                        if(currentDistance<nearestDistance&&currentDistance>0){
                            nearestDistance=currentDistance;
                            index=i;
                        }
                    }
                    //get route data
                    JSONObject route=this.getRoute(this.selectedBusStop.optInt("route"));
                    aq.id(R.id.routename).text(route.optString("title"));
                    // Clearing also removes the my-location overlay added in onCreate, so it is
                    // added again over the route.
                    map.getOverlayManager().clear();
                    renderRoute(getRoute(this.selectedBusStop.optInt("route")));
                    map.getOverlays().add(mLocationOverlay);
                    Marker marker=new Marker(map);
                    GeoPoint point=new GeoPoint(this.selectedBusStop.optDouble("lat"),this.selectedBusStop.optDouble("lon"));
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            return false;
                        }
                    });
                    marker.setPosition(point);
                    // Here the icon's bottom-right corner sits on the stop.
                    marker.setAnchor(1f,1f);
                    marker.setIcon(getResources().getDrawable(R.drawable.busstop1));
                    map.getOverlays().add(marker);
                    // Points the final zoom must contain: the stop, then each shown bus that has a
                    // track.
                    ArrayList<GeoPoint> boundingList=new ArrayList<>();
                    boundingList.add(new GeoPoint(this.selectedBusStop.optDouble("lat"),this.selectedBusStop.optDouble("lon")));

                    // Runs exactly three times, taking buses index, index+1 and index+2 from the
                    // nearest one; indices past the end are skipped, so withArrivalArray holds up
                    // to three buses, e.g. 5 buses with nearest index 3 give buses 3 and 4.
                    JSONArray withArrivalArray=new JSONArray();
                    int j=0;
                    do{
                        // Only possible on the first pass: with no bus before the stop, the bus
                        // rows are hidden, the locating state is shown and the three slots start
                        // from the first bus.
                        if(index==-1){
                            aq.id(R.id.buslayout).hide();
                            aq.id(R.id.buseslayout).hide();
                            aq.id(R.id.progressBar).show();
                            aq.id(R.id.locating).show();
                            index=0;
                        }
                        if(index<this.buses.length()) {
                            JSONObject bus = this.buses.optJSONObject(index);
                            withArrivalArray.put(bus);
                            // A bus without a "track" object is still listed but gets no marker
                            // and stays out of the zoom box; a track lacking "lon" or "bearing"
                            // throws JSONException from getDouble, which ends processing of this
                            // reply.
                            JSONObject track = bus.optJSONObject("track");

                            if (track != null) {

                                    Marker busMarker=new Marker(map);
                                    busMarker.setPosition(new GeoPoint(track.optDouble("lat"),track.getDouble("lon")));
                                    busMarker.setAnchor(.5f,.5f);
                                    busMarker.setIcon(getResources().getDrawable(R.drawable.busoverhead));
                                    busMarker.setRotation(-(float)track.getDouble("bearing"));
                                    busMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            return false;
                                        }
                                    });
                                    map.getOverlays().add(busMarker);
                                    boundingList.add(new GeoPoint(track.optDouble("lat"),track.getDouble("lon")));
                            }
                        }
                        index+=1;

                        j+=1;
                    }
                    while(j!=3);
                    // A bus slot that lacks a "device" object shows an empty name.
                    for(int i=0;i<withArrivalArray.length();i++){
                        JSONObject dev=withArrivalArray.optJSONObject(i).optJSONObject("device");
                        if(dev==null) dev=new JSONObject();
                        if(i==0){
                            // Integer division, e.g. 1250 / 300 gives 4; nearestDistance stays
                            // Integer.MAX_VALUE when no bus was before the stop.
                            int arrival=nearestDistance/route.optInt("average_speed");
                            aq.id(R.id.busname).text(dev.optString("name"));
                            aq.id(R.id.distanceText).text(String.valueOf(arrival));
                        }
                        else if(i==1){
                            // Each later row adds its bus's "time-front" to the previous row's
                            // shown value, read back from that text view, so rows must be filled
                            // in order; e.g. a first row of 4 and "time-front" values 3 and 5 give
                            // 7 and 12.
                            int arrival=withArrivalArray.optJSONObject(i).optInt("time-front")+Integer.parseInt(aq.id(R.id.distanceText).text());
                            aq.id(R.id.secondbusname).text(dev.optString("name"));
                            aq.id(R.id.distanceSecondText).text(String.valueOf(arrival));
                        }
                        else if(i==2){
                            aq.id(R.id.thirdbusname).text(dev.optString("name"));
                            int arrival=withArrivalArray.optJSONObject(i).optInt("time-front")+Integer.parseInt(aq.id(R.id.distanceSecondText).text());
                            aq.id(R.id.distanceThirdText).text(String.valueOf(arrival));
                        }
                    }
                    // The box around the stop and bus positions is enlarged by a scale of 1.3,
                    // then the map animates to it.
                    BoundingBox boundingBox=BoundingBox.fromGeoPoints(boundingList);
                    boundingBox=boundingBox.increaseByScale(1.3f);
                    map.zoomToBoundingBox(boundingBox,true);
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Same lookup as in BusStopActivity: the first route whose "id" matches, or null.
     */
    public JSONObject getRoute(int id){
        for(int i=0;i<Splashactivity.routes.length();i++){
            if(Splashactivity.routes.optJSONObject(i).optInt("id")==id){
                return Splashactivity.routes.optJSONObject(i);
            }
        }
        return null;
    }
    @Override
    public void onLocationChanged(Location location) {
        // Acts only on the first fix and only when no stop was given, choosing the stop nearest in
        // straight-line metres; e.g. stops 300 m and 120 m away pick the 120 m one.
        if(this.currentLocation==null&&this.selectedBusStop==null) {
            currentLocation = location;
            // The first fix is the only one that moves the map here.
            mapController.setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
            double minDistance = Double.MAX_VALUE;
            for (int i = 0; i < Splashactivity.busStops.length(); i++) {
                JSONObject busStop = Splashactivity.busStops.optJSONObject(i);
                Location destination = new Location("");
                {
                    destination.setLatitude(busStop.optDouble("lat"));
                    destination.setLongitude(busStop.optDouble("lon"));
                    double distance = destination.distanceTo(location);
                    if (distance < minDistance) {
                        minDistance = distance;
                        selectedBusStop = busStop;
                    }
                }
            }
            // The first fetch starts right away; its reply begins the ten-second polling.
            getBuses();
            aq.id(R.id.currentBusStop).text(mmtext.processText(selectedBusStop.optString("myanmarName"), mmtext.TEXT_UNICODE, true, false));
            currentLocation = location;
            aq.id(R.id.locating).hide();
            aq.id(R.id.progressBar).hide();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
    @Override
    protected void onPause() {
        // removeUpdates drops both the network and the GPS registrations of this listener. Setting
        // tm to null marks the screen as paused for startProcess, onResume and pending fetch
        // replies.
        super.onPause();
        locationManager.removeUpdates(this);
        mLocationOverlay.disableMyLocation();
        if(tm != null){
            tm.cancel();
        }
        tm =null;
    }

    @Override
    protected void onResume() {
        // After onCreate tm still holds the initial timer, so the first resume starts no polling;
        // only a resume after onPause does.
        super.onResume();
        mLocationOverlay.enableMyLocation();
        // Polling stopped at onPause; it starts again for the chosen stop.
        if(tm==null){
            tm=new Timer();
            if(selectedBusStop!=null) startProcess();
        }
        // Any exception from the GPS request is caught here, leaving the screen without GPS fixes.
        try{
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,10,this);

        }catch(Exception ex){

        }
    }
}
