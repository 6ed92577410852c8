/*
 * Lists the stops of one route, picked by the int "route" extra, beside a map, using the stop and
 * route arrays held statically on Splashactivity. Tapping a row clears the map, draws the route
 * line from its geojson, puts a marker on that stop and remembers the stop's JSON. selectBusStop
 * then returns the last tapped stop as the activity result and closes the screen.
 */
package mm.technomation.citytransitconsumer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.aquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import mm.technomation.mmtext.mmtext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class BusStopActivity extends AppCompatActivity {
    LinearLayout layout;
    MapView map;
    AQuery aq;
    IMapController mapController;
    MyLocationNewOverlay mLocationOverlay;
    LocationManager locationManager;
    /**
     * JSON text of the last tapped stop; null until a row is tapped, so selectBusStop then returns
     * a null "busstop" extra.
     */
    private String busstop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop);
        aq=new AQuery(this);
        layout=findViewById(R.id.busStopList);
        map = findViewById(R.id.map);
        // Tiles are 256 pixels scaled by screen density, e.g. a density of 2.0 gives 512 and 1.5
        // gives 384.
        int tileSize = (int)(256*getBaseContext().getResources().getDisplayMetrics().density);
        PSTileSource tileSource = new PSTileSource("PSXSRC",10,18,tileSize,".png",new String[]{"http://maptiles.example/"},"1234",512);
        tileSource.setLayer("en");
        map.setTileSource(tileSource);
        map.setTilesScaledToDpi(true);
        mapController = map.getController();
        mapController.setZoom(14);
        mapController.setCenter(new GeoPoint(16.850000, 96.180000));
        map.setMultiTouchControls(true);
        map.setFocusable(false);
        // Relies on Splashactivity having filled busStops before this screen opens; when the lists
        // are gone (the process was recreated), it goes back there to load them again.
        JSONArray busStops=Splashactivity.busStops;
        if(busStops==null||Splashactivity.routes==null){
            finish();
            return;
        }
        TextView route=findViewById(R.id.route);
        // The "route" extra, 0 when absent, chooses both this title and which stops are listed
        // below; the title is the matching route's "title" field.
        route.setText(getRoute(getIntent().getIntExtra("route",0)).optString("title"));
        // Rows are added in the order of the busStops array, one for each stop whose "route"
        // equals the extra.
        for(int i=0;i<busStops.length();i++){
            if(busStops.optJSONObject(i).optInt("route")==getIntent().getIntExtra("route",0)){
                fillData(busStops.optJSONObject(i));
            }
        }
        // Runs after the loop, so every stop row is already in the layout by then.
        mmtext.prepareActivity(this,mmtext.TEXT_UNICODE,true,true);
    }
    /**
     * Linear scan of Splashactivity.routes comparing each "id" (optInt, so a missing id reads as
     * 0); returns the first match, or null when none matches.
     */
    public JSONObject getRoute(int id){
        for(int i=0;i<Splashactivity.routes.length();i++){
            if(Splashactivity.routes.optJSONObject(i).optInt("id")==id){
                return Splashactivity.routes.optJSONObject(i);
            }
        }
        return null;
    }

    public void renderRoute(JSONObject route){
        map.getOverlayManager().clear();
        try {
            String json = route.optString("geojson");
            JSONObject collection = new JSONObject(json);
            // optString on a nested object yields its JSON text, which is parsed again here;
            // "coordinates" goes the same way into a JSONArray.
            JSONObject geometry = new JSONObject(collection.optString("geometry"));
            JSONArray arr = new JSONArray(geometry.optString("coordinates"));
            List<GeoPoint> wayPoint = new ArrayList<>();
            // Each coordinate is read as a [longitude, latitude] pair, while GeoPoint takes
            // latitude first, so [96.2, 16.8] becomes GeoPoint(16.8, 96.2).
            for (int i = 0; i < arr.length(); i++) {
                JSONArray temp = arr.optJSONArray(i);
                wayPoint.add(new GeoPoint(temp.optDouble(1), temp.optDouble(0)));
            }
            Polyline polyline = new Polyline();
            polyline.setPoints(wayPoint);
            polyline.setColor(Color.RED);
            polyline.setWidth(5);
            map.getOverlays().add(polyline);
        }catch (Exception ex){
            // Any parse failure leaves the map cleared with no route line.
            ex.getMessage();
        }
    }

    /**
     * Adds one tappable row for a stop, labelled with its "myanmarName"; the row's click handler
     * keeps the stop object it was built with.
     */
    public void fillData(JSONObject data){
        LinearLayout item=(LinearLayout) getLayoutInflater().inflate(R.layout.bus_stop_list_item,null);
        String stopName=data.optString("myanmarName");
        TextView stationName=item.findViewById(R.id.stationText);
        stationName.setText(stopName);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                busstop=data.toString();
                map.getOverlayManager().clear();
                // The route drawn is the one named by the screen's "route" extra, not by the
                // stop's own field.
                renderRoute(getRoute(getIntent().getIntExtra("route",0)));
                Marker marker=new Marker(map);
                GeoPoint point=new GeoPoint(data.optDouble("lat"),data.optDouble("lon"));
                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        return false;
                    }
                });
                marker.setPosition(point);
                // The bottom centre of the icon sits on the stop.
                marker.setAnchor(.5f,1f);
                // On API 28 and up the icon is scaled to 8 by 13 dp, e.g. 24 by 39 pixels at
                // density 3.0; older versions use the drawable at its own size.
                if(Build.VERSION.SDK_INT>=28){
                    Bitmap bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.busstop1,null)).getBitmap();
                    Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int)(8*getResources().getDisplayMetrics().density), (int)(13*getResources().getDisplayMetrics().density), true));
                    marker.setIcon(d);
                }
                else if(Build.VERSION.SDK_INT>=21){
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.busstop1);
                    marker.setIcon(drawable);
                }
                else{
                    marker.setIcon(getResources().getDrawable(R.drawable.busstop1));
                }
                map.getOverlays().add(marker);
                // Centres on the stop and redraws the map so the new overlays show.
                map.getController().setCenter(point);
                map.invalidate();
            }
        });
        layout.addView(item);
        mmtext.prepareViewGroup(this, item,mmtext.TEXT_UNICODE, true,true);
    }

    /**
     * Returns RESULT_OK with the last tapped stop's JSON text under "busstop" and closes this
     * screen.
     */
    public void selectBusStop(View view){
        Intent data = new Intent();
        data.putExtra("busstop",busstop);
        setResult(RESULT_OK,data);
        finish();
    }
}
