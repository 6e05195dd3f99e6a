/*
 * Drives MapsActivity under Robolectric with native graphics, acting as a user would. Each test
 * calls start to build and resume the activity. It then sends taps, long presses and drags as
 * MotionEvents straight to the map view, clicks views by id, and answers AlertDialogs through
 * their shadows. Results are read back from the activity's fields (mu's points, polylines, kms and
 * texts, bsb, df), from TextViews, and from pixels of the map drawn into a bitmap. Posted and
 * delayed work runs only when the main looper is idled, so every action is followed by idle.
 * Permissions and last-known fixes are set on shadows before start when the launch itself must see
 * them.
 */
package zaltabex.croquis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zaltabex.croquis.MapUtil.SuperMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app does, run as a user does: through MapsActivity, its map view and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {

    /**
     * Kept so a test can drive the lifecycle after launch, as controller.pause does in the
     * locating test.
     */
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;
    /**
     * Used as the map's View: touches are dispatched to it, its size places taps, and its drawing
     * is read back as pixels.
     */
    private GoogleMap map;

    /**
     * setup takes the activity through create, start and resume. The idle(0) runs whatever that
     * posted before mu.map is read into map.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
        map = activity.mu.map;
    }

    /**
     * The intent a launcher sends; it carries no returnPath extra, so saving shares the sketch
     * instead of finishing.
     */
    private void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then. idle(0)
     * runs only what is already due, so delayed work such as the splash timeout still waits.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Marks the permission granted on the shadow application, so later permission checks pass.
     * Tests that expect location or storage at launch call it before start.
     */
    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    /**
     * A GPS fix stamped with the current time. The accuracy is in metres, and the accuracy tests
     * vary only that value.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Every event of one gesture shares downTime so the view treats them as one gesture, while the
     * event time is the current uptime. Each event comes from obtain's pool and is recycled after
     * dispatch.
     */
    private void touch(int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up go out back to back with no idle between, so the press has zero duration and
     * cannot count as a long press. The trailing idle(0) lets handlers posted by the tap run.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        idle(0);
    }

    /** A long press at from, then the finger moves to to and stays down; gives the down time. */
    private long longPress(PointF from, PointF to) {
        // The second of looper time between down and move makes the press long before the finger
        // moves. The finger stays down, so the caller must end the gesture with ACTION_UP using
        // the returned down time.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, from.x, from.y);
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, down, to.x, to.y);
        return down;
    }

    /** Taps each point in node mode and gives the nodes' positions. */
    private LatLng[] nodes(PointF... points) {
        // Each tap is expected to append one node, and its position is read from the end of
        // mu.points. A tap that adds nothing would yield the previous node, or throw when the list
        // is empty.
        LatLng[] nodes = new LatLng[points.length];
        for (int i = 0; i < points.length; i++) {
            tap(points[i].x, points[i].y);
            nodes[i] = activity.mu.points.get(activity.mu.points.size() - 1).marker.getPosition();
        }
        return nodes;
    }

    /** Where the camera points: the node that a tap on the middle of the cleared map adds. */
    private LatLng cameraTarget() {
        // Clearing first leaves the centre tap's node as the only one, at index 0. It also wipes
        // the route and labels, so callers make their route assertions before this. The width and
        // height are halved with integer division.
        click(R.id.limpiar);
        return nodes(new PointF(map.getWidth() / 2, map.getHeight() / 2))[0];
    }

    /**
     * distanceBetween puts the distance in metres into result[0]. The tests use it to rebuild the
     * expected DISTANCIA text.
     */
    private static float metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    /**
     * Throws if the id is absent or the view is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Takes the text from child 1 of the latest toast's view, so it depends on that layout putting
     * the text second. It fails with a null pointer when no toast has been shown.
     */
    private static String toastText() {
        ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) view.getChildAt(1)).getText().toString();
    }

    /**
     * An ARGB_8888 bitmap the size of the map view. Under native graphics mode the drawn pixels
     * are real, so colours can be compared.
     */
    private Bitmap drawMap() {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The map's background, where nothing is drawn. */
    private int drawMapBackground() {
        // Pixel (5, 5) sits near the top-left corner, which no test draws over. Other pixels are
        // compared with it to tell drawn from empty.
        return drawMap().getPixel(5, 5);
    }

    /** Taps a node and picks a row of its dialog. */
    private void pickType(PointF node, int row) {
        // Row indices follow the list checked in aNodeTypeRedrawsTheNodeInPlace: 1 is Cto, 2 is
        // Caja cobre, 3 is Arqueta and 9 is Eliminar.
        tap(node.x, node.y);
        shadowOf(latestDialog()).clickOnItem(row);
        idle(0);
    }

    /**
     * This may be a dialog already dismissed, which is why tests check isShowing instead of only
     * non-null.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText input(AlertDialog dialog) {
        // Finds the first EditText in the dialog's decor view.
        return find(EditText.class, dialog.getWindow().getDecorView());
    }

    /**
     * A depth-first, pre-order search that returns the view itself when it matches, and null when
     * nothing in the tree does.
     */
    private static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the condition stops the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Tap points in view pixels. A and B share y, so the A–B leg runs level across y 80.5, which
     * the checks at (85, 80), (85, 81) and (160, 80) sample. C lies below, midway between them.
     */
    private static final PointF A = new PointF(60, 80.5f), B = new PointF(260, 80.5f), C = new PointF(160, 260);

    @Test
    public void startShowsSplashThenHintAndAsksForStorage() {
        start();
        // The splash is the latest dialog right after start. It must still show before the 1500 ms
        // idle and be gone after it.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        idle(1500);
        assertFalse(splash.isShowing());
        assertEquals("Mantener presionado para opciones", toastText());
        // The storage request is made at launch without any user action.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // With no location permission, the camera starts at the default target asserted next.
        LatLng target = cameraTarget();
        assertEquals(39.65, target.latitude, 1e-6);
        assertEquals(-3, target.longitude, 1e-6);
        // zoom 5: the world is 256dp * 2^5 wide, so 64 pixels east are 64 / 8192 of 360°
        tap(map.getWidth() / 2 + 64, map.getHeight() / 2);
        // Index 1, because cameraTarget cleared the map and added node 0 before this tap added
        // another.
        assertEquals(-3 + 64 * 360.0 / 8192, activity.mu.points.get(1).marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void startWithLocationGoesToLastKnownFix() {
        // Both the permission and the last fix must exist before start for the launch to move the
        // camera to them.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.4, -3.7, 10));
        start();
        LatLng target = cameraTarget();
        assertEquals(40.4, target.latitude, 1e-6);
        assertEquals(-3.7, target.longitude, 1e-6);
        tap(map.getWidth() / 2 + 64, map.getHeight() / 2);
        // At this zoom the world is 256 << 18 = 67,108,864 pixels wide, so 64 px east is 64 × 360
        // / 67,108,864 ≈ 0.000343°. The tolerance is tightened to 1e-9 to match.
        assertEquals(-3.7 + 64 * 360.0 / (256 << 18), activity.mu.points.get(1).marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void oldSketchesAreDeletedAtStart() throws Exception {
        // Granted before start so the clean-up at launch has storage access.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "croquis");
        folder.mkdirs();
        File old = new File(folder, "c20260101000000.jpg");
        File recent = new File(folder, "c20260101060000.jpg");
        // createNewFile returns false for a file that already exists, so both files must be new.
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        // 6 × 3600 × 1000 = 21,600,000 ms. The old file is one minute past that age and the recent
        // one a minute short of it, so the cut-off lies within a minute of six hours.
        old.setLastModified(now - 6 * 3600 * 1000 - 60_000);
        recent.setLastModified(now - 6 * 3600 * 1000 + 60_000);
        start();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void tapsAddNodesAndTheRouteWithItsLengths() {
        start();
        LatLng[] n = nodes(A, B, C);
        assertEquals("3 NODOS", text(R.id.nodos));
        // The shown length is the sum of the legs, not the straight A–C distance.
        float ab = metres(n[0], n[1]), bc = metres(n[1], n[2]);
        // Formatting with the activity's own df keeps the assertion independent of its pattern.
        assertEquals("DISTANCIA: " + activity.df.format(ab + bc) + " m", text(R.id.distancia));
        // Both polylines carry exactly the node positions, in tap order.
        assertEquals(Arrays.asList(n), activity.mu.polyline.getPoints());
        assertEquals(Arrays.asList(n), activity.mu.polyline2.getPoints());
        List<Marker> kms = activity.mu.kms;
        // Length markers are read from the end of kms, one per leg, each at its leg's midpoint.
        assertEquals(Sys.midPoint(n[0], n[1]).longitude, kms.get(kms.size() - 2).getPosition().longitude, 1e-9);
        assertEquals(Sys.midPoint(n[1], n[2]).latitude, kms.get(kms.size() - 1).getPosition().latitude, 1e-9);
        // both lines show: the thin one on top, the wide one beside it
        Bitmap drawn = drawMap();
        assertEquals(activity.getColor(R.color.mapLine), drawn.getPixel(85, 80));
        assertEquals(activity.getColor(R.color.mapLine2), drawn.getPixel(85, 81));
        // a full redraw keeps each node's new marker, so a tap on one still opens its dialog
        activity.mu.drawRoute(null);
        // C is the last node, whose marker drawRoute replaced, so opening its dialog shows the new
        // marker still answers taps.
        tap(C.x, C.y);
        assertNotNull(latestDialog());
    }

    @Test
    public void textModePlacesTheTypedText() {
        start();
        // Switches taps from adding nodes to placing text, which the empty points list confirms.
        click(R.id.texto);
        tap(100, 100);
        AlertDialog dialog = latestDialog();
        assertEquals("Introduce el texto", shadowOf(dialog).getMessage());
        input(dialog).setText("Calle de la fibra óptica hasta la caja 12");
        // The typed text is 41 characters but the field keeps 35, so input is capped at 35
        // characters.
        assertEquals(35, input(dialog).getText().length());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, activity.mu.texts.size());
        // The label sits at latLngSelected, the position of the tap that opened the dialog.
        assertEquals(activity.mu.texts.get(0).getPosition(), activity.latLngSelected);
        assertEquals(0, activity.mu.points.size());
        // Something is drawn at the tap point, unlike the background.
        assertNotEquals(drawMapBackground(), drawMap().getPixel(100, 100));
    }

    @Test
    public void cancelledTextPlacesNothing() {
        start();
        click(R.id.texto);
        tap(100, 100);
        input(latestDialog()).setText("Arqueta");
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Cancel dismisses the dialog, and the map stays empty at the tap point.
        assertFalse(latestDialog().isShowing());
        assertEquals(0, activity.mu.texts.size());
        assertEquals(drawMapBackground(), drawMap().getPixel(100, 100));
    }

    @Test
    public void pointModePlacesAYellowPointWithTheFirstCharacter() {
        start();
        // Point mode, like text mode, adds no route node.
        click(R.id.punto);
        tap(100, 100);
        AlertDialog dialog = latestDialog();
        assertEquals("Introduce la letra o símbolo", shadowOf(dialog).getMessage());
        // append, with no button press: typing one character is enough to close the dialog, and
        // the idle lets that dismissal run.
        input(dialog).append("B");
        idle(0);
        assertFalse(dialog.isShowing());
        // the yellow ring, 10dp to 12dp from the middle
        int ring = drawMap().getPixel(110, 100);
        assertTrue(Color.red(ring) > 240 && Color.green(ring) > 240 && Color.blue(ring) < 16);
        assertEquals(0, activity.mu.points.size());
    }

    @Test
    public void aNodeTypeRedrawsTheNodeInPlace() {
        start();
        LatLng[] n = nodes(A, B, C);
        tap(B.x, B.y);
        ListAdapter rows = latestDialog().getListView().getAdapter();
        String[] names = {"Ninguno", "Cto", "Caja cobre", "Arqueta", "Poste", "Empalme", "Cámara",
                "Obstrucción", "Cliente", "Eliminar"};
        // Ten rows, 0 to 9, each with a name and an icon.
        assertEquals(names.length, rows.getCount());
        for (int i = 0; i < names.length; i++) {
            View row = rows.getView(i, null, null);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.choiceTxt)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.choiceImg)).getDrawable());
        }
        // Kept to show that a type choice replaces the node's marker object.
        Marker before = activity.mu.points.get(1).marker;
        shadowOf(latestDialog()).clickOnItem(3);
        idle(0);
        SuperMarker node = activity.mu.points.get(1);
        assertEquals(SuperMarker.ARQUETA, node.type);
        assertEquals("ARQ", node.descripcion);
        assertNotEquals(before, node.marker);
        // The new marker keeps the node's position, and the node count stays at 3.
        assertEquals(n[1], node.marker.getPosition());
        assertEquals(3, activity.mu.points.size());
        // the node shows the arqueta icon, and a tap on it opens the dialog again
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.arqueta).getPixel(24, 24),
                drawMap().getPixel((int) B.x, (int) B.y));
        // The redrawn node still answers taps with its dialog.
        tap(B.x, B.y);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void deleteRemovesTheNodeAndRedrawsTheRoute() {
        start();
        LatLng[] n = nodes(A, B, C);
        // Row 9 deletes B, so the route joins A straight to C.
        pickType(B, 9);
        assertEquals(Arrays.asList(n[0], n[2]), activity.mu.polyline.getPoints());
        assertEquals(2, activity.mu.points.size());
        assertEquals("2 NODOS", text(R.id.nodos));
        // The length becomes the direct A–C distance.
        assertEquals("DISTANCIA: " + activity.df.format(metres(n[0], n[2])) + " m", text(R.id.distancia));
        List<Marker> kms = activity.mu.kms;
        assertEquals(Sys.midPoint(n[0], n[2]).latitude, kms.get(kms.size() - 1).getPosition().latitude, 1e-9);
        // 12 px below B's tap point, off the new A–C line, is empty once B's marker is gone.
        assertEquals(drawMapBackground(), drawMap().getPixel((int) B.x, (int) B.y + 12));
    }

    @Test
    public void aTapOnALabelDeletesItButNotOnALength() {
        start();
        // With A and B only, the sole length label sits midway, at about (160, 80.5).
        nodes(A, B);
        click(R.id.texto);
        // (160, 300) is well away from the route and its label.
        tap(160, 300);
        input(latestDialog()).setText("Poste 4");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        int background = drawMapBackground();
        assertNotEquals(background, drawMap().getPixel(160, 300));
        // A tap on a text label removes it.
        tap(160, 300);
        assertEquals(background, drawMap().getPixel(160, 300));
        // the length label between A and B stays
        Bitmap before = drawMap();
        // A tap on the length label leaves every pixel unchanged.
        tap(160, 80);
        assertTrue(before.sameAs(drawMap()));
        // latestDialog is still the dismissed text dialog unless this tap opened a new one.
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void draggingANodeMovesTheRouteAndLengths() {
        start();
        LatLng[] n = nodes(A, B, C);
        // Mid-drag, with the finger still down, the polyline already follows the moving marker.
        long down = longPress(B, new PointF(160, 120));
        LatLng moving = activity.mu.points.get(1).marker.getPosition();
        assertEquals(Arrays.asList(n[0], moving, n[2]), activity.mu.polyline.getPoints());
        // Moving further and lifting ends the drag at (160, 160), a place different from the
        // mid-drag one.
        touch(MotionEvent.ACTION_MOVE, down, 160, 160);
        touch(MotionEvent.ACTION_UP, down, 160, 160);
        LatLng moved = activity.mu.points.get(1).marker.getPosition();
        assertNotEquals(moving, moved);
        assertEquals(Arrays.asList(n[0], moved, n[2]), activity.mu.polyline.getPoints());
        assertEquals("DISTANCIA: " + activity.df.format(metres(n[0], moved) + metres(moved, n[2])) + " m",
                text(R.id.distancia));
        List<Marker> kms = activity.mu.kms;
        // The last length marker now sits midway between the moved node and C.
        assertEquals(Sys.midPoint(moved, n[2]).latitude, kms.get(kms.size() - 1).getPosition().latitude, 1e-9);
        // The node answers taps at its new place.
        tap(160, 160);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void undoTakesBackTheLastNode() {
        start();
        // Undo on an empty route does nothing and throws nothing.
        click(R.id.deshacer);
        assertEquals(0, activity.mu.points.size());
        LatLng[] n = nodes(A, B, C);
        click(R.id.deshacer);
        assertEquals(Arrays.asList(n[0], n[1]), activity.mu.polyline.getPoints());
        assertEquals("2 NODOS", text(R.id.nodos));
        assertEquals("DISTANCIA: " + activity.df.format(metres(n[0], n[1])) + " m", text(R.id.distancia));
        // C's marker is no longer drawn.
        assertEquals(drawMapBackground(), drawMap().getPixel((int) C.x, (int) C.y));
    }

    @Test
    public void clearRemovesEverything() {
        start();
        nodes(A, B, C);
        click(R.id.limpiar);
        // A literal "0 m", so clearing does not go through df for the empty route.
        assertEquals("DISTANCIA: 0 m", text(R.id.distancia));
        assertEquals("0 NODOS", text(R.id.nodos));
        assertEquals(0, activity.mu.points.size());
        Bitmap drawn = drawMap();
        assertEquals(drawMapBackground(), drawn.getPixel((int) A.x, (int) A.y));
        // (85, 80) was on the A–B line, which is gone too.
        assertEquals(drawMapBackground(), drawn.getPixel(85, 80));
    }

    @Test
    public void mapTypeButtonsSetTheTypeAndHighlightOnlyThemselves() {
        start();
        // buttons and words are parallel arrays, so index b of one matches index b of the other.
        int[] buttons = {R.id.carretera, R.id.hibrido, R.id.fisico, R.id.terreno};
        int[] words = {R.id.carreteraTxt, R.id.hibridoTxt, R.id.fisicoTxt, R.id.terrenoTxt};
        int disabled = activity.getColor(R.color.disabled);
        for (int i = 0; i < words.length; i++) {
            // At launch only index 1 (hibrido) is highlighted.
            assertEquals(i == 1 ? Color.WHITE : disabled, ((TextView) activity.findViewById(words[i])).getCurrentTextColor());
        }
        Set<Integer> backgrounds = new HashSet<>();
        for (int b = 0; b < buttons.length; b++) {
            click(buttons[b]);
            for (int i = 0; i < words.length; i++) {
                assertEquals(i == b ? Color.WHITE : disabled, ((TextView) activity.findViewById(words[i])).getCurrentTextColor());
            }
            backgrounds.add(drawMapBackground());
        }
        // Four distinct background pixels, so each button gives the map a different look.
        assertEquals(4, backgrounds.size());
    }

    @Test
    public void positionAsksForLocationAndAGrantStartsLocating() {
        start();
        // Without the permission, the button only asks for it and registers no listener.
        click(R.id.posicion);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(locationManager().getRequestLocationUpdateListeners().contains(activity));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.38, 2.17, 20));
        // The test delivers the result itself, with request code 1 for location, after granting so
        // any check inside passes.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertTrue(locationManager().getRequestLocationUpdateListeners().contains(activity));
        // Once granted, the camera goes to the last known fix.
        assertEquals(41.38, cameraTarget().latitude, 1e-6);
    }

    @Test
    public void positionLocatesForFiveSecondsAndStopsOnPause() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // Waits out the splash before touching the sheet.
        idle(1500);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.38, 2.17, 20));
        activity.bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        click(R.id.posicion);
        idle(1000);
        // The position button collapses an open options sheet.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bsb.getState());
        assertEquals("Localizando", toastText());
        assertTrue(locationManager().getRequestLocationUpdateListeners().contains(activity));
        assertEquals(2.17, cameraTarget().longitude, 1e-6);
        // 1000 ms after the click plus these 4000 ms make five seconds, after which updates have
        // stopped.
        idle(4000);
        assertFalse(locationManager().getRequestLocationUpdateListeners().contains(activity));
        // Each press registers again, and pausing the activity unregisters.
        click(R.id.posicion);
        assertTrue(locationManager().getRequestLocationUpdateListeners().contains(activity));
        controller.pause();
        assertFalse(locationManager().getRequestLocationUpdateListeners().contains(activity));
    }

    @Test
    public void fixesMoveTheCameraByTheirAccuracy() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        click(R.id.posicion);
        // Accuracy 2000 m leaves the camera at its default target.
        locationManager().simulateLocation(fix(10, 10, 2000));
        idle(0);
        assertEquals(39.65, cameraTarget().latitude, 1e-6);
        locationManager().simulateLocation(fix(20, 20, 100));
        idle(0);
        // A 100 m fix moves the camera and locating continues.
        assertEquals(20, cameraTarget().latitude, 1e-6);
        assertTrue(locationManager().getRequestLocationUpdateListeners().contains(activity));
        locationManager().simulateLocation(fix(30, 30, 300));
        idle(0);
        // A 300 m fix, worse than the 100 m one, is ignored.
        assertEquals(20, cameraTarget().latitude, 1e-6);
        locationManager().simulateLocation(fix(40, 40, 49));
        idle(0);
        // A 49 m fix moves the camera and ends locating.
        assertEquals(40, cameraTarget().latitude, 1e-6);
        assertFalse(locationManager().getRequestLocationUpdateListeners().contains(activity));
        // a new press starts afresh: a worse fix from the new place still moves the camera
        click(R.id.posicion);
        locationManager().simulateLocation(fix(50, 50, 100));
        idle(0);
        assertTrue(locationManager().getRequestLocationUpdateListeners().contains(activity));
        assertEquals(50, cameraTarget().latitude, 1e-6);
    }

    @Test
    public void saveWritesTheJpegWithItsFooterAndSharesIt() {
        start();
        nodes(A, B);
        // Saving creates exactly one file in the croquis folder.
        click(R.id.guardar);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "croquis").listFiles();
        assertEquals(1, saved.length);
        // The name is c followed by 14 digits and .jpg.
        assertTrue(saved[0].getName().matches("c\\d{14}\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // Same width as the map but a taller image, since a footer is added below.
        assertEquals(map.getWidth(), jpeg.getWidth());
        // the route is in the snapshot: the line differs from the map's background
        assertNotEquals(Color.blue(jpeg.getPixel(5, 5)), Color.blue(jpeg.getPixel(100, 80)), 40);
        int footer = jpeg.getHeight() - 40;
        // 40 px above the bottom lies in the footer. Red and blue there are near full within 8,
        // allowing for JPEG loss.
        assertEquals(0xFF, Color.red(jpeg.getPixel(jpeg.getWidth() / 2, footer)), 8);
        assertEquals(0xFF, Color.blue(jpeg.getPixel(jpeg.getWidth() / 2, footer)), 8);
        boolean text = false;
        // Scans the first 60 px of the row 22 px above the bottom for a red channel under 128,
        // taken as the footer's text.
        for (int x = 0; x < 60; x++) {
            text |= Color.red(jpeg.getPixel(x, jpeg.getHeight() - 22)) < 128;
        }
        assertTrue(text);
        // The sketch is shared through a chooser that wraps an ACTION_SEND carrying the file as
        // its stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir croquis con:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveReturnsThePathToTheCaller() {
        // The returnPath extra changes the save button's label and makes saving finish with the
        // path.
        start(new Intent().putExtra("returnPath", true));
        assertEquals("Finalizar", text(R.id.guardarTxt));
        nodes(A);
        click(R.id.guardar);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries an absolute path to a non-empty file.
        File saved = new File(shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(saved.isAbsolute() && saved.length() > 0);
    }

    @Test
    public void optionsSheetOpensStopsMapInputAndClosesOnBack() {
        start();
        // The 1000 ms idle lets the sheet finish expanding.
        click(R.id.visibleSheet);
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bsb.getState());
        // With the sheet open, a tap adds no node.
        tap(A.x, A.y);
        assertEquals(0, activity.mu.points.size());
        // a drag does not pan the map while the sheet is open
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 100, 100);
        touch(MotionEvent.ACTION_MOVE, down, 150, 150);
        touch(MotionEvent.ACTION_MOVE, down, 200, 200);
        touch(MotionEvent.ACTION_UP, down, 200, 200);
        activity.onBackPressed();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bsb.getState());
        // The camera is still at its default, so the earlier drag did not pan the map.
        assertEquals(39.65, cameraTarget().latitude, 1e-6);
        // A long press at C with no movement, then a release, opens the sheet.
        touch(MotionEvent.ACTION_UP, longPress(C, C), C.x, C.y);
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bsb.getState());
        // The first back closes the sheet and keeps the activity; the second finishes it.
        activity.onBackPressed();
        idle(1000);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStorageClosesTheScreen() {
        start();
        // Request code 2 is storage, and a refusal shows the toast and finishes.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Sin acceso al almacenamiento esta app no puede funcionar", toastText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedStorageKeepsTheScreen() {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
    }

    // the CTO and CT dialogs
    @Test
    public void ctoSavesAtTheSixthDigitAndCtOkSavesWhatIsTyped() {
        start();
        LatLng[] n = nodes(A, B);
        pickType(B, 1);
        AlertDialog cto = latestDialog();
        assertEquals("Introduce la CTO", shadowOf(cto).getMessage());
        // Five digits keep the dialog open.
        input(cto).append("12345");
        assertTrue(cto.isShowing());
        input(cto).append("67");
        // The sixth digit saves and closes the dialog, so the seventh is not kept, giving "CTO
        // 123456".
        assertFalse(cto.isShowing());
        SuperMarker node = activity.mu.points.get(1);
        assertEquals(SuperMarker.CTO, node.type);
        assertEquals("CTO 123456", node.descripcion);
        assertEquals(n[1], node.marker.getPosition());
        pickType(A, 2);
        AlertDialog ct = latestDialog();
        assertEquals("Introduce la CT", shadowOf(ct).getMessage());
        // OK on an empty field saves the prefix alone, "CT " with its trailing space.
        ct.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(SuperMarker.CAJA_COBRE, activity.mu.points.get(0).type);
        assertEquals("CT ", activity.mu.points.get(0).descripcion);
        // Typing a node leaves the route's points unchanged.
        assertEquals(Arrays.asList(n), activity.mu.polyline.getPoints());
    }

    @Test
    public void superMarkersAreEqualByTheirMarkerAlone() {
        start();
        nodes(A, B);
        SuperMarker first = activity.mu.points.get(0);
        // Wraps the same marker but with a different type and description.
        SuperMarker same = new SuperMarker(first.marker);
        same.type = SuperMarker.POSTE;
        same.descripcion = "POSTE";
        assertTrue(first.equals(same));
        assertFalse(first.equals(activity.mu.points.get(1)));
        assertFalse(first.equals(null));
        // A bare Marker never equals a SuperMarker, even one holding that marker.
        assertFalse(first.equals(first.marker));
    }

    @Test
    public void sysHelpers() {
        View view = new View(RuntimeEnvironment.getApplication());
        Sys.init().animateShow(view, RuntimeEnvironment.getApplication());
        Transformation t = new Transformation();
        // Reads the first frame of each animation: show starts fully transparent, and hide starts
        // fully opaque.
        view.getAnimation().setStartTime(0);
        view.getAnimation().getTransformation(0, t);
        assertEquals(0, t.getAlpha(), 0);
        Sys.init().animateHide(view, RuntimeEnvironment.getApplication());
        view.getAnimation().setStartTime(0);
        view.getAnimation().getTransformation(0, t);
        assertEquals(1, t.getAlpha(), 0);

        Resources app = RuntimeEnvironment.getApplication().getResources();
        // getIdentifier answers 0 for every name, as when the resource does not exist, so
        // hasNavBar is false.
        Resources missing = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                return 0;
            }
        };
        assertFalse(Sys.hasNavBar(missing));
        // getBoolean is true only for the config_showNavigationBar id, so hasNavBar is true.
        Resources shown = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == getIdentifier("config_showNavigationBar", "bool", "android");
            }
        };
        assertTrue(Sys.hasNavBar(shown));

        RuntimeEnvironment.setQualifiers("440dpi");
        // At 440 dpi a dp is 2.75 px: 16 dp gives exactly 44, and 1 dp gives 2.75, which comes
        // back as 3, so results are rounded, not truncated.
        assertEquals(44, Sys.getPixelsInDP(16, RuntimeEnvironment.getApplication()));
        assertEquals(3, Sys.getPixelsInDP(1, RuntimeEnvironment.getApplication()));

        LatLng mid = Sys.midPoint(new LatLng(41, -3), new LatLng(40, -1));
        // The midpoint of (41, −3) and (40, −1) is within 1e-9 of each coordinate's plain average,
        // (40.5, −2).
        assertEquals(40.5, mid.latitude, 1e-9);
        assertEquals(-2, mid.longitude, 1e-9);
        LatLng reversed = Sys.midPoint(new LatLng(40, -1), new LatLng(41, -3));
        // Swapping the arguments gives exactly the same midpoint.
        assertEquals(mid.latitude, reversed.latitude, 0);
        assertEquals(mid.longitude, reversed.longitude, 0);
    }
}
