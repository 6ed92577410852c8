/*
 * Lists the routes loaded by the splash screen as buttons. Tapping one draws it on an osmdroid map
 * as a red line with direction arrows roughly a kilometre apart. renderRoute stores the route id
 * in selectedRoute, which selectOk reads to open the bus-stop screen. When that screen returns OK,
 * the chosen stop's JSON string becomes this screen's result and the screen closes.
 */
package mm.technomation.citytransitconsumer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.aquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import mm.technomation.mmtext.mmtext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class SelectRouteActivity extends AppCompatActivity {

    LocationManager locationManager;

    AQuery aq;

    MapView map;

    IMapController mapController;
    LinearLayout layout;

    MyLocationNewOverlay mLocationOverlay;

    /**
     * Stays -1 until a route is drawn; a route without an "id" field sets it to 0, since optInt
     * falls back to 0.
     */
    private int selectedRoute = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_route);

        aq = new AQuery(this);
        layout = findViewById(R.id.routeLayout);

        map = findViewById(R.id.map);

        // Tiles are sized in device pixels: density 2.0 gives 512 and density 1.5 gives 384.
        int tileSize = (int) (256 * getBaseContext().getResources().getDisplayMetrics().density);

        // Zoom is limited to levels 10 to 18, and 512 is sent as the size parameter of each tile
        // URL.
        PSTileSource source=new PSTileSource("PSXSRC",
                10,
                18,
                tileSize,
                ".png",
                new String[]{"http://tiles.example/"},"1234",
                512);
        source.setLayer("en");
        map.setTileSource(source);

        map.setTilesScaledToDpi(true);
        mapController = map.getController();
        mapController.setZoom(14);
        mapController.setCenter(new GeoPoint(16.85,96.18));

        map.setMultiTouchControls(true);
        map.setFocusable(false);

        // Reads the static array filled by the splash screen; if it is gone (the process was
        // recreated), this screen goes back to the splash screen, which loads it again.
        JSONArray routes = Splashactivity.routes;
        if (routes == null) {
            finish();
            return;
        }

        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);

            Button selectorButton = new Button(this);
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,5,0,5);
            selectorButton.setLayoutParams(layoutParams);

            Drawable d = ContextCompat.getDrawable(this, R.drawable.route_tile);
            selectorButton.setBackground(d);

            selectorButton.setText(route.optString("title"));

            // Each listener captures its own route object, so every button redraws the route it is
            // labelled with.
            selectorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderRoute(route);
                }
            });

            layout.addView(selectorButton);

        }

        mmtext.prepareActivity(this, mmtext.TEXT_UNICODE, true, true);
    }

    public void renderRoute(JSONObject route){
        selectedRoute = route.optInt("id");
        // Clearing first removes the previous line and arrows, so only one route is on the map at
        // a time.
        map.getOverlayManager().clear();
        try {
            String geojson=route.optString("geojson");
            // Each level is re-parsed from optString, which returns an object's JSON text, so
            // nesting works whether stored as a string or an object.
            JSONObject j=new JSONObject(geojson);
            JSONObject jgeometry=new JSONObject(j.optString("geometry"));
            JSONArray jcoordinates=new JSONArray(jgeometry.optString("coordinates"));
            List<GeoPoint> geos=new ArrayList<>();
            for (int i = 0; i < jcoordinates.length(); i++) {
                JSONArray c=jcoordinates.optJSONArray(i);
                // GeoJSON positions list longitude first, so index 1 is the latitude.
                geos.add(new GeoPoint(c.optDouble(1),c.optDouble(0)));
            }

            Polyline line = new Polyline();
            line.setPoints(geos);
            line.setColor(Color.RED);
            line.setWidth(5.0f);
            map.getOverlays().add(line);

            // latest is the last point that received an arrow, starting at the first point; an
            // empty coordinate list throws here and the catch ends rendering before any zoom.
            GeoPoint latest=geos.get(0);
            final int radius=1000;
            // show an arrow on each route interval (Milestones)
            for(int i=1; i<geos.size(); i++) {
                Location locGeoLeft=new Location("p");
                locGeoLeft.setLongitude(geos.get(i-1).getLongitude());
                locGeoLeft.setLatitude(geos.get(i-1).getLatitude());

                Location locGeoRight=new Location("p");
                locGeoRight.setLongitude(geos.get(i).getLongitude());
                locGeoRight.setLatitude(geos.get(i).getLatitude());

                double bearing = locGeoLeft.bearingTo(locGeoRight);

                // An arrow goes on point i-1 only when it lies over 1000 m from the previous arrow
                // point: for points at 0, 600, 1200 and 1800 m along a straight road, only the
                // 1200 m point gets one, and the first and last points never do.
                if(geos.get(i-1).distanceToAsDouble(latest) > radius) {
                    latest=geos.get(i-1);
                    Marker arrow = new Marker(map);
                    // Returning false reports the tap as unhandled instead of running the marker's
                    // default click behaviour.
                    arrow.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            return false;
                        }
                    });
                    arrow.setPosition(geos.get(i-1));
                    // Centering the anchor makes the icon sit on the point and rotate around it.
                    arrow.setAnchor(0.5f, 0.5f);

                    arrow.setIcon(getResources().getDrawable(R.drawable.arrow));
                    // The compass bearing is negated for the marker: a leg heading due east,
                    // bearing 90, gives rotation -90.
                    arrow.setRotation((float) -bearing);
                    map.getOverlays().add(arrow);

                }
            }

            // The box around all points is grown by a factor of 1.1 so the line ends stay clear of
            // the screen edge, and the zoom is animated.
            BoundingBox bb=BoundingBox.fromGeoPoints(line.getPoints()).increaseByScale(1.1f);
            map.zoomToBoundingBox(bb,true);
            map.invalidate();
        }
        catch (Exception ex)
        {
            String err=ex.getMessage();

        }
    }

    public void selectOk(View view) {

        if (selectedRoute != -1)
            goToBusStopActivity(selectedRoute);

    }

    public void goToBusStopActivity(int route_id) {
        Intent in = new Intent(this, BusStopActivity.class);
        in.putExtra("route", route_id);
        // Request code 300 is what onActivityResult checks to forward the chosen stop.
        startActivityForResult(in, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as a cancelled bus-stop screen, leave this screen open so another
        // route can be picked.
        if (requestCode == 300 && resultCode == RESULT_OK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("busstop", data.getStringExtra("busstop"));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
