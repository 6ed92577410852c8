/*
 * Opens the app: it points osmdroid's cache at the app cache folder, requests storage and location
 * permissions, and downloads bus stops and routes into static arrays read by later screens. Three
 * flags, one per download and one for a 3-second timer, each trigger Next when set, and Next
 * reveals the choice buttons only once all three are true. Picking stops opens route selection,
 * and the stop it returns is looked up by id to open MainActivity.
 */
package mm.technomation.citytransitconsumer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.aquery.AQuery;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mm.technomation.mmtext.mmtext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public class Splashactivity extends AppCompatActivity {

    AQuery aq;
    /**
     * Static so other screens can read the downloaded lists directly; null until a download
     * parses.
     */
    public static JSONArray busStops;

    public static JSONArray routes;

    /**
     * Volatile because the timer thread and the response callbacks set these flags; whichever sets
     * the last one makes Next reveal the buttons.
     */
    volatile boolean stops_loaded = false;
    volatile boolean route_loaded = false;
    volatile boolean timer_finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashactivity);

        IConfigurationProvider cfg=Configuration.getInstance();
        // used for osmdroid map cache
        cfg.setOsmdroidBasePath(new File(getCacheDir().getAbsolutePath(), "osmdroid"));
        // The tile cache path is derived from the base path, so the base path must be set first.
        cfg.setOsmdroidTileCache(new File(cfg.getOsmdroidBasePath().getAbsolutePath(), "tile"));


// check permissions
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    // Both callbacks are empty, so the screen proceeds the same whether
                    // permissions are granted or not.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {}

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {}
                }).check();

        aq = new AQuery(this);

        // TimerTask runs on a background thread, which is why Next posts its view changes through
        // runOnUiThread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                timer_finished = true;
                Next();
            }
        }, 3000L);

        LoadData();

        mmtext.prepareActivity(this, mmtext.TEXT_UNICODE, true, true);

    }

    /**
     * Starts both requests at once, and they may finish in either order; if one fails, its flag
     * stays false and the buttons stay hidden.
     */
    public void LoadData() {
        aq.ajax("https://www.transit.example/public/get-bus-stops").get().response((json, error) -> {
            // A failed request gives an empty body, never null; the routes response checks alike.
            if (json.isEmpty())
            {
                aq.toast(error.getMessage());
            }
            else
                try {
                    // The flag is set only once the list parses; malformed JSON is toasted.
                    busStops = new JSONArray(json);
                    stops_loaded = true;
                    Next();

                } catch (JSONException e) {
                    e.printStackTrace();
                    aq.toast(e.getMessage());
                }

        });

        aq.ajax("https://www.transit.example/public/get-routes").get().response((json, error) -> {
            if (json.isEmpty())
            {
                aq.toast(error.getMessage());
            }
            else
                try {
                    routes = new JSONArray(json);
                    route_loaded = true;
                    Next();

                } catch (Exception e) {
                    e.printStackTrace();
                    aq.toast(e.getMessage());
                }

        });

    }

    public void Next() {

        // Next can run more than once after all flags are true, since the timer and a callback may
        // both pass the check; showing and hiding again changes nothing.
        if (stops_loaded && timer_finished && route_loaded)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aq.id(R.id.choiceLayout).show();
                    aq.id(R.id.progressBar2).hide();
                    aq.id(R.id.textView3).hide();

                }
            });

    }

    public void selectStops(View view) {

        Intent in = new Intent(this, SelectRouteActivity.class);
        // Code 300 links this request to onActivityResult.
        startActivityForResult(in, 300);

    }

    public void selectGPS(View view) {
        Intent in = new Intent(this, MainActivity.class);
        startActivity(in);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300 && resultCode == RESULT_OK) {
            try {
                // The stop is matched by id, but MainActivity receives its index in busStops; each
                // matching entry starts MainActivity, and any exception, such as a null busStops,
                // ends the handling silently.
                JSONObject busStop = new JSONObject(data.getStringExtra("busstop"));
                for (int i = 0; i < busStops.length(); i++) {
                    if (busStops.optJSONObject(i).optInt("id") == busStop.optInt("id")) {
                        Intent in = new Intent(this, MainActivity.class);
                        in.putExtra("busstopid", i);
                        startActivity(in);
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
