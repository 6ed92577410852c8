package mm.technomation.citytransitconsumer;

import static mm.technomation.citytransitconsumer.AppDriver.button;
import static mm.technomation.citytransitconsumer.AppDriver.launch;
import static mm.technomation.citytransitconsumer.AppDriver.nextStarted;
import static mm.technomation.citytransitconsumer.AppDriver.open;
import static mm.technomation.citytransitconsumer.AppDriver.text;
import static mm.technomation.citytransitconsumer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The app's screens, each started where the app starts it, against the stand-in servers
 * (stubs/run.sh); the data folder they serve is STUB_DATA, a scratch copy.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    static final Path DATA = Path.of(System.getenv().getOrDefault("STUB_DATA", "stubs/build/data"));

    ActivityController<? extends Activity> main;

    @After
    public void restoreData() throws Exception {
        if (main != null) {
            main.pause();
        }
        for (String file : new String[]{"bus-stops.json", "routes.json", "buses.json"}) {
            Files.copy(Path.of("stubs/data", file), DATA.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The bus screen for stop index 2 (3000 m along route 1), as the start screen opens it. */
    MainActivity openBusesOfStop2() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("busstopid", 2));
        return (MainActivity) main.get();
    }

    @Test
    public void startShowsTheChoiceOnceStopsAndRoutesAreLoaded() {
        Splashactivity splash = launch();
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.textView3).getVisibility());
        assertEquals(10, Splashactivity.busStops.length());
        assertEquals(2, Splashactivity.routes.length());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedStopAndRouteListsToastTheServersErrors() throws Exception {
        Files.delete(DATA.resolve("bus-stops.json"));
        Files.delete(DATA.resolve("routes.json"));
        ActivityController<? extends Activity> splash = open(AppDriver.launchIntent());
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("https://www.transit.example/public/get-bus-stops answered 500 Internal Server Error"));
        assertTrue(ShadowToast.showedToast("https://www.transit.example/public/get-routes answered 500 Internal Server Error"));
        assertEquals(View.GONE, splash.get().findViewById(R.id.choiceLayout).getVisibility());
    }

    @Test
    public void tappedRouteIsDrawnAndOkOpensItsStops() {
        Splashactivity splash = launch();
        button(splash, "Choose a route").performClick();
        SelectRouteActivity select = (SelectRouteActivity) open(nextStarted(splash, SelectRouteActivity.class)).get();
        LinearLayout routes = select.findViewById(R.id.routeLayout);
        assertEquals(2, routes.getChildCount());

        button(select, "OK").performClick();
        assertNull("OK before a tap opens nothing", shadowOf(select).getNextStartedActivity());

        button(select, "YBS 1 ဆူးလေ - အင်းစိန်").performClick();
        MapView map = select.findViewById(R.id.map);
        Polyline line = (Polyline) map.getOverlays().get(0);
        assertEquals(Color.RED, line.getOutlinePaint().getColor());
        assertEquals(6, line.getActualPoints().size());
        int arrows = 0;
        for (Overlay overlay : map.getOverlays()) {
            arrows += overlay instanceof Marker ? 1 : 0;
        }
        assertEquals("one arrow at each vertex over 1 km from the last arrow", 4, arrows);

        button(select, "OK").performClick();
        assertEquals(1, nextStarted(select, BusStopActivity.class).getIntExtra("route", 0));
    }

    @Test
    public void screensOpenedWithoutTheStartScreensListsGoBackToIt() {
        Splashactivity.busStops = null;
        Splashactivity.routes = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (Class<? extends Activity> type : List.of(SelectRouteActivity.class, BusStopActivity.class, MainActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("route", 1).putExtra("busstopid", 2);
            assertTrue(type.getSimpleName(), Robolectric.buildActivity(type, intent).create().get().isFinishing());
        }
    }

    @Test
    public void chosenStopGoesBackToTheStartScreenWhichOpensItsBuses() {
        Splashactivity splash = launch();
        button(splash, "Choose a route").performClick();
        Intent toSelect = nextStarted(splash, SelectRouteActivity.class);
        SelectRouteActivity select = (SelectRouteActivity) open(toSelect).get();
        button(select, "YBS 1 ဆူးလေ - အင်းစိန်").performClick();
        button(select, "OK").performClick();
        Intent toStops = nextStarted(select, BusStopActivity.class);
        BusStopActivity stops = (BusStopActivity) open(toStops).get();

        assertEquals("YBS 1 ဆူးလေ - အင်းစိန်", text(stops, R.id.route));
        LinearLayout list = stops.findViewById(R.id.busStopList);
        assertEquals(5, list.getChildCount());
        // The server sends this name in Zawgyi; the row shows it in Unicode, in the app's font.
        TextView second = list.getChildAt(1).findViewById(R.id.stationText);
        assertEquals("လမ်းမတော်", second.getText().toString());
        ShadowTypeface typeface = Shadow.extract(second.getTypeface());
        assertTrue(typeface.getFontDescription().getFamilyName().endsWith("Padauk-Regular.ttf"));

        list.getChildAt(2).performClick();
        MapView map = stops.findViewById(R.id.map);
        Marker stop = (Marker) map.getOverlays().get(1);
        assertEquals(16.79968, stop.getPosition().getLatitude(), 0.001);
        assertEquals(16.79968, map.getMapCenter().getLatitude(), 0.001);

        button(stops, "Select").performClick();
        assertTrue(stops.isFinishing());
        shadowOf(select).receiveResult(toStops, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
        assertTrue(select.isFinishing());
        shadowOf(splash).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(2, nextStarted(splash, MainActivity.class).getIntExtra("busstopid", -1));
    }

    @Test
    public void chosenStopShowsTheNextBusesAndPollsAgain() throws Exception {
        launch();
        MainActivity screen = openBusesOfStop2();
        assertEquals("မြေနီကုန်း", text(screen, R.id.currentBusStop));
        waitFor(() -> screen.findViewById(R.id.buslayout).getVisibility() == View.VISIBLE);
        // The stop is 3000 m along route 1 (300 m a minute); buses at 2100, 900 and 200 m.
        assertEquals("YBS 1 ဆူးလေ - အင်းစိန်", text(screen, R.id.routename));
        assertEquals("YBS1-03", text(screen, R.id.busname));
        assertEquals("3", text(screen, R.id.distanceText));
        assertEquals("YBS1-02", text(screen, R.id.secondbusname));
        assertEquals("7", text(screen, R.id.distanceSecondText));
        assertEquals("YBS1-01", text(screen, R.id.thirdbusname));
        assertEquals("9", text(screen, R.id.distanceThirdText));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        MapView map = screen.findViewById(R.id.map);
        assertTrue(map.getOverlays().get(0) instanceof Polyline);

        // The bus at 2100 m moves on to 2700 m: the next poll, 10 s later, shows 1 minute.
        String buses = Files.readString(DATA.resolve("buses.json"));
        Files.writeString(DATA.resolve("buses.json"), buses.replace("\"dist\": 2100", "\"dist\": 2700"));
        waitFor(() -> text(screen, R.id.distanceText).equals("1"));
        assertEquals("7", text(screen, R.id.distanceSecondText));

        // A reply that comes while the screen is paused schedules nothing; resuming polls again.
        screen.getBuses();
        main.pause();
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(screen.tm);
        Files.writeString(DATA.resolve("buses.json"), buses.replace("\"dist\": 2100", "\"dist\": 2400"));
        main.resume();
        waitFor(() -> text(screen, R.id.distanceText).equals("2"));
    }

    @Test
    public void busWithoutDeviceStillGetsItsArrival() throws Exception {
        launch();
        String buses = Files.readString(DATA.resolve("buses.json"));
        Files.writeString(DATA.resolve("buses.json"), buses.replace("\"device\": {\n   \"name\": \"YBS1-03\"\n  },", ""));
        MainActivity screen = openBusesOfStop2();
        waitFor(() -> screen.findViewById(R.id.buslayout).getVisibility() == View.VISIBLE);
        assertEquals("3", text(screen, R.id.distanceText));
        assertEquals("YBS1-02", text(screen, R.id.secondbusname));
    }

    @Test
    public void failedBusFeedToasts() throws Exception {
        launch();
        Files.delete(DATA.resolve("buses.json"));
        openBusesOfStop2();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("get-buses?route=1 answered 500"));
    }

    @Test
    public void firstLocationFixPicksTheNearestStop() {
        Splashactivity splash = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        button(splash, "Nearest stop").performClick();
        Intent intent = nextStarted(splash, MainActivity.class);
        assertEquals(-1, intent.getIntExtra("busstopid", -1));
        main = open(intent);
        MainActivity screen = (MainActivity) main.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locating).getVisibility());

        // Near the stop 4500 m along route 1, whose name the server sends in Zawgyi.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(16.8100);
        fix.setLongitude(96.1410);
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> screen.findViewById(R.id.buslayout).getVisibility() == View.VISIBLE);
        assertEquals("လှည်းတန်း", text(screen, R.id.currentBusStop));
        assertEquals(View.GONE, screen.findViewById(R.id.locating).getVisibility());
        assertEquals("YBS1-04", text(screen, R.id.busname));
        assertEquals("3", text(screen, R.id.distanceText));
    }

    @Test
    public void mapFetchesTilesFromTheTileServerWithPSTileSourceUrls() throws Exception {
        Splashactivity splash = launch();
        button(splash, "Choose a route").performClick();
        SelectRouteActivity select = (SelectRouteActivity) open(nextStarted(splash, SelectRouteActivity.class)).get();
        MapView map = select.findViewById(R.id.map);
        MapTileCache tiles = map.getTileProvider().getTileCache();
        // The shared tile store may already hold another map's tiles, so this waits for the fetch.
        Path log = Path.of("stubs/build/stub.log");
        waitFor(() -> {
            map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
            try {
                return tiles.getSize() > 0
                        && Files.readString(log).matches("(?s).*200 tiles\\.example/\\?z=14&x=\\d+&y=\\d+&apikey=1234&size=512&lang=en.*");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
