/*
 * Stand-in for the Google map of play-services-maps, whose work is done by the map renderer in the
 * Google Play services app that these machines lack. This map is its own view: a plain background
 * for each map type (no tiles, no style rendering), the polylines in their colour and width with
 * round joins and caps, and each marker's bitmap at its anchor with its alpha, all placed through
 * the camera by the Web Mercator projection. Touches: a tap on a marker or on the map, a long press
 * that drags a draggable marker or else is a long click, and panning while gestures are on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap extends View {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /** The plain background of each map type, by its number. */
    private static final int[] BACKGROUNDS = {0xFFE0E0E0, 0xFFF1EFE8, 0xFF2F3E2C, 0xFFDDE5C6, 0xFF455A3E};

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Polylines and markers, in the order they were added. */
    private final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final GestureDetector gestures;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private float minZoom;
    private int mapType = MAP_TYPE_NORMAL;
    private Marker dragged;
    private OnMapClickListener mapClick;
    private OnMapLongClickListener mapLongClick;
    private OnMarkerClickListener markerClick;
    private OnMarkerDragListener markerDrag;

    public GoogleMap(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && markerClick != null) {
                    markerClick.onMarkerClick(marker);
                } else if (marker == null && mapClick != null) {
                    mapClick.onMapClick(fromScreen(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable()) {
                    dragged = marker;
                    if (markerDrag != null) {
                        markerDrag.onMarkerDragStart(marker);
                    }
                } else if (marker == null && mapLongClick != null) {
                    mapLongClick.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (uiSettings.gesturesEnabled) {
                    LatLng target = fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy);
                    camera = new CameraPosition.Builder().target(target).zoom(camera.zoom).build();
                    invalidate();
                }
                return true;
            }
        });
        // No double taps: every tap is a tap.
        gestures.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged == null || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return gestures.onTouchEvent(event);
        }
        Marker marker = dragged;
        marker.setPosition(fromScreen(event.getX(), event.getY()));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (markerDrag != null) {
                markerDrag.onMarkerDrag(marker);
            }
        } else {
            dragged = null;
            if (markerDrag != null) {
                markerDrag.onMarkerDragEnd(marker);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[mapType]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Object shape : shapes) {
            if (shape instanceof Polyline) {
                Polyline line = (Polyline) shape;
                Path path = new Path();
                for (LatLng point : line.getPoints()) {
                    PointF p = toScreen(point);
                    if (path.isEmpty()) {
                        path.moveTo(p.x, p.y);
                    }
                    path.lineTo(p.x, p.y);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
        }
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Object shape : shapes) {
            if (shape instanceof Marker) {
                Marker marker = (Marker) shape;
                paint.setAlpha(Math.round(255 * marker.getAlpha()));
                canvas.drawBitmap(marker.getOptions().getIcon().getBitmap(), null, iconBounds(marker), paint);
            }
        }
    }

    /** The topmost marker whose icon lies under the point, or null. */
    private Marker markerAt(float x, float y) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (shapes.get(i) instanceof Marker) {
                Marker marker = (Marker) shapes.get(i);
                if (iconBounds(marker).contains(x, y)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /** Where the marker's icon lies on the view: its anchor on the marker's position. */
    private RectF iconBounds(Marker marker) {
        Bitmap icon = marker.getOptions().getIcon().getBitmap();
        PointF p = toScreen(marker.getPosition());
        float left = p.x - marker.getOptions().getAnchorU() * icon.getWidth();
        float top = p.y - marker.getOptions().getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** Pixels across the whole world at the camera's zoom: 256dp at zoom 0. */
    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
    }

    /** Web Mercator: the world as a unit square, x east from 180°W, y south from the top. */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private PointF toScreen(LatLng point) {
        double size = worldSize();
        return new PointF(
                (float) ((worldX(point.longitude) - worldX(camera.target.longitude)) * size + getWidth() / 2f),
                (float) ((worldY(point.latitude) - worldY(camera.target.latitude)) * size + getHeight() / 2f));
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double worldX = worldX(camera.target.longitude) + (x - getWidth() / 2f) / size;
        double worldY = worldY(camera.target.latitude) + (y - getHeight() / 2f) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360 - 180);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shapes, this);
        shapes.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, shapes, this);
        shapes.add(polyline);
        invalidate();
        return polyline;
    }

    public void clear() {
        shapes.clear();
        invalidate();
    }

    /** Draws the map into a new bitmap and hands it to the callback later on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** No style is rendered: the map type's plain background stays. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    /** Traffic, indoor maps and buildings have no layer in the stand-in: nothing to turn on or off. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    /** Moves the camera at once, never below the minimum zoom. */
    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition.Builder().target(update.position.target)
                .zoom(Math.max(minZoom, update.position.zoom)).build();
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDrag = listener;
    }
}
