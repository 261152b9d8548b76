/* Stand-in for the Google Maps class GoogleMap. Drawing a real map is the Maps renderer's work; this plain map
   is a View that draws each marker as a dot where the camera (Web Mercator, 256 dp tiles, target in the middle)
   puts it. A tap within 24 dp of a marker clicks the nearest one: the marker click listener is called, and when
   it returns false the camera moves to the marker. After every camera move the camera change listener and then
   the camera idle listener are called, on the main thread. There are no info windows or my-location layer, and
   every map type looks the same. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float TAP_RADIUS_DP = 24;
    private static final float MARKER_RADIUS_DP = 8;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();
    }

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                float radius = MARKER_RADIUS_DP * getResources().getDisplayMetrics().density;
                for (Marker marker : markers) {
                    PointF point = toScreen(marker.getPosition());
                    canvas.drawCircle(point.x, point.y, radius, markerPaint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    tap(event.getX(), event.getY());
                return true;
            }
        };
        view.setBackgroundColor(0xFFE8E4DC);
        markerPaint.setColor(0xFFD93025);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Moves the camera when durationMs has passed; then calls the callback, if any.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition position = new CameraPosition(update.target, update.zoom);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera = position;
                view.invalidate();
                if (cameraChangeListener != null)
                    cameraChangeListener.onCameraChange(position);
                if (cameraIdleListener != null)
                    cameraIdleListener.onCameraIdle();
                if (callback != null)
                    callback.onFinish();
            }
        }, durationMs);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    private void tap(float x, float y) {
        Marker nearest = null;
        double nearestDistance = TAP_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            PointF point = toScreen(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null && (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)))
            animateCamera(CameraUpdateFactory.newLatLngZoom(nearest.getPosition(), camera.zoom));
    }

    private PointF toScreen(LatLng point) {
        double worldSize = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new PointF(
                (float) ((mercatorX(point) - mercatorX(camera.target)) * worldSize + view.getWidth() / 2.0),
                (float) ((mercatorY(point) - mercatorY(camera.target)) * worldSize + view.getHeight() / 2.0));
    }

    /** The point's place across a world map 1 wide, from longitude -180. */
    private static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** The point's place down a world map 1 high, from the top. */
    private static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
