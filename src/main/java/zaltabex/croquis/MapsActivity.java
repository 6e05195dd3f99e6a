/*
 * Runs a full-screen map sketch editor: taps on the map add route nodes, free text or short point
 * labels depending on the selected mode, and route nodes can be retyped or deleted through a
 * choice dialog. Route and label state lives in the MapUtil held in mu. This activity creates it,
 * gives it empty lists and hands it the GoogleMap once onMapReady fires; until then, camera
 * targets from location lookups wait in mu.firstCameraPosition. Saving snapshots the map,
 * onSnapshotReady stamps distance and node count on a copy, and takeScreenshot writes a JPEG and
 * then either returns its path to the caller or opens a share chooser. A bottom sheet holds the
 * controls; while it is expanded, map gestures are off and map taps do not edit.
 */
package zaltabex.croquis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.onurkaganaldemir.ktoastlib.KToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zaltabex.croquis.MapUtil.SuperMarker;

/**
 * The activity is itself the map-ready callback, the GPS listener, the snapshot callback, the
 * marker drag listener and the click listener of the marker-type dialog, so each of those
 * registrations passes this.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener, GoogleMap.SnapshotReadyCallback, GoogleMap.OnMarkerDragListener, DialogInterface.OnClickListener {

    /**
     * Best GPS fix since the position button last reset it to null; onLocationChanged replaces it
     * only with a more accurate fix.
     */
    Location loc;
    private static final int REQUEST = 1;
    private static final int REQUEST_STORAGE = 2;
    LocationManager lmFine;
    /**
     * Current editing mode, one of NODO, TEXTO or PUNTO; onMapClick reads it to choose between
     * adding a route node, a text label or a point label. The three mode buttons set it and
     * highlight only their own icon.
     */
    int mode;
    private static final int NODO = 0;
    private static final int TEXTO = 1;
    private static final int PUNTO = 2;
    /**
     * Passed straight to setMapType in onMapReady; it starts as GoogleMap.MAP_TYPE_HYBRID, which is
     * why the hybrid button starts highlighted.
     */
    int mapType;
    LinearLayout hibrido, satelite, carretera, terreno, nodo, texto, punto, limpiar, guardar, posicion, deshacer;
    LinearLayout gap, gap2;
    MapUtil mu;
    /**
     * Position of the last map tap, stored before any dialog opens so that the text and point
     * dialogs' listeners can read it when they commit later.
     */
    LatLng latLngSelected;
    boolean updating = false;
    boolean onlyOne = false;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Shown from onCreate and non-cancelable, so the user cannot dismiss it; only
     * removeSplashScreen, scheduled from onMapReady, takes it down.
     */
    protected void showSplashScreen(){

        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splash);
        mSplashDialog.setCancelable(false);
        mSplashDialog.getWindow().setWindowAnimations(R.style.SplashScreen);
        mSplashDialog.show();
    }

    /**
     * Called once, 1500 ms after the map is ready. It dismisses the splash dialog, clears the
     * reference so a second call would not dismiss again, and shows the hint toast about
     * long-pressing for options.
     */
    protected void removeSplashScreen()
    {
        if (mSplashDialog != null)
        {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
        KToast.customBackgroudToast(this, "Mantener presionado para opciones", Gravity.CENTER, 2000,
                R.drawable.background_toast, null , R.drawable.icon_ktoast);
    }

    Dialog mSplashDialog;
    /**
     * Pixel height of the system navigation bar, or 0 if the platform dimension is not found; it
     * sizes the two gap views and is added to the sheet's peek height.
     */
    int heightNavBar = 0;

    BottomSheetBehavior bsb;
    CoordinatorLayout cl;
    LinearLayout visibleSheet;
    /**
     * True only while the bottom sheet is expanded; the sheet callback sets it, and onMapClick
     * checks it so taps made while the options are open add nothing.
     */
    public boolean optionsVisible = false;


    /**
     * Highlights one control. Multiplying the icon by white leaves its own colours unchanged, and
     * the label turns white.
     */
    private void select(int img, int txt)
    {
        ((ImageView) findViewById(img)).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(txt)).setTextColor(Color.WHITE);
    }

    /**
     * Dims one control by multiplying its icon with the disabled colour and giving its label the
     * same colour, the counterpart of select.
     */
    private void unselect(int img, int txt)
    {
        ((ImageView) findViewById(img)).setColorFilter(ContextCompat.getColor(this, R.color.disabled), PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(txt)).setTextColor(getResources().getColor(R.color.disabled));
    }

    /**
     * Handles both permission requests. If fine location is granted, GPS updates start and the
     * last known location is shown on the map. If storage is refused, the activity closes, because
     * saving sketches needs it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)) {
                // Zero minimum time and distance ask the GPS provider for every fix;
                // onLocationChanged stops the updates itself once a fix is under 50 m.
                lmFine.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        // The last location may arrive before or after onMapReady.
                                        // If the map exists, the camera animates there now;
                                        // otherwise the target is parked for onMapReady to apply.
                                        if (mu.map != null) {
                                            CameraPosition cp = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                            mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                                        } else {
                                            mu.firstCameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                        }
                                    }
                                }
                            });
                }
            }
        }
        else if(requestCode == REQUEST_STORAGE)
        {
            // Checks the current permission rather than grantResults, so a denial of storage,
            // however it arrives, ends the activity after the toast.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
            {
                KToast.customBackgroudToast(this, "Sin acceso al almacenamiento esta app no puede funcionar", Gravity.CENTER, 2000,
                        R.drawable.background_toast, null , R.drawable.icon_ktoast);
                finish();
            }
        }
    }

    /**
     * Back first collapses an expanded options sheet; only a second press, with the sheet
     * collapsed, leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(bsb.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        else {
            super.onBackPressed();
        }
    }



    /**
     * Read from the launching intent's "returnPath" extra. When true, saving ends the activity
     * with the file path as its result instead of opening a share chooser.
     */
    boolean returnPath;
    /**
     * Shares the bitmap by inserting it into the media store as a new image and sending that
     * content URI, not the JPEG file written by takeScreenshot. It is called inside
     * takeScreenshot's try, so a failure here also ends in the save-failed toast.
     */
    private void share(Bitmap bitmap)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                bitmap,"Croquis",null);
        Uri imageUri =  Uri.parse(path);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(share, "Compartir croquis con:"));
    }
    /**
     * File name is "c" plus 14 digits of date and time down to the second, so two saves within the
     * same second write the same file. Any failure is printed and a toast says so: no result is set
     * and nothing is shared.
     */
    private void takeScreenshot(Bitmap bitmap)
    {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try
        {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/croquis/c" + sdf.format(now) + ".jpg";
            // Creates the croquis folder on external storage before opening the output stream,
            // because FileOutputStream cannot create missing parent directories.
            File file = new File(Environment.getExternalStorageDirectory().toString() + "/croquis/");
            if (!file.exists())
            {
                file.mkdirs();
            }
            file = new File(mPath);
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // JPEG at quality 75; a smaller number here gives smaller files at lower quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                outputStream.flush();
            } catch (Throwable e) {
                // a failed write leaves no partial file behind
                file.delete();
                throw e;
            } finally {
                outputStream.close();
            }
            // Only after the file is written and closed is the path returned or the image shared,
            // so a caller that gets RESULT_OK always receives a path to a complete file.
            if(returnPath)
            {
                Intent in = new Intent();
                in.putExtra("path", file.getAbsolutePath());
                setResult(Activity.RESULT_OK, in);
                // finish right after setResult hands the absolute path, under the key "path", back
                // to the activity that started this one for a result.
                finish();
            }
            else
            {
                share(bitmap);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            KToast.customBackgroudToast(this, "No se pudo guardar el croquis", Gravity.CENTER, 2000,
                    R.drawable.background_toast, null , R.drawable.icon_ktoast);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which comes later in this method; requesting a window
        // feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mu = new MapUtil();
        mu.act = this;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // On KitKat and later the window may extend under the status and navigation bars; the
            // gap views sized from heightNavBar below keep the controls clear of the navigation
            // bar.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }

        try{

            Resources resources = getResources();

            // Looks the navigation bar height up by name in the platform's own resources. A result
            // of 0 means not found, and heightNavBar then stays 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightNavBar = resources.getDimensionPixelSize(resourceId);
            }

        }catch(Exception e){

        }
        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_maps);

        // The MapUtil starts with empty lists for route points, text markers and kms markers; the
        // clear button replaces them with new empty lists in the same way.
        mu.points = new ArrayList<SuperMarker>();
        mu.texts = new ArrayList<Marker>();
        mu.kms  = new ArrayList<Marker>();

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy was
        // active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        try
        {
            returnPath = getIntent().getBooleanExtra("returnPath", false);
        }
        catch(Exception e)
        {
            returnPath = false;
        }

        showSplashScreen();

        // Borra los croquis de más de seis horas
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            try {
                Date now = new Date();
                File folder = new File(Environment
                        .getExternalStorageDirectory().toString() + "/croquis/");
                File[] files = folder.listFiles();
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // The cutoff is 6 × 60 × 60 × 1000 = 21,600,000 ms. A file last modified
                        // seven hours ago is older than now minus that and is deleted; one
                        // modified five hours ago is kept.
                        if (now.getTime() - (6*60*60*1000) > files[i].lastModified()) {
                            files[i].delete();
                        }
                    }
                }
            }catch (Exception e){}
        }

        // Hybrid is the initial map type, matching the hybrid button being the one highlighted
        // further down.
        mapType = GoogleMap.MAP_TYPE_HYBRID;
        lmFine = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission nothing is requested here; permission is asked only
        // when the position button is pressed.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                if (mu.map != null) {
                                    CameraPosition cp = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                    mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                                } else {
                                    mu.firstCameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                }
                            }
                        }
                    });
        }

        // Storage permission is requested on every creation; onRequestPermissionsResult closes the
        // activity if it ends up denied.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);

        SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Map setup continues asynchronously in onMapReady. Until it runs, mu.map is null, which
        // is why location callbacks check it before moving the camera.
        smf.getMapAsync(this);

        // NODO is the starting mode, so the node icon is highlighted and the text and point icons
        // are dimmed.
        mode = NODO;

        select(R.id.nodoImg, R.id.nodoTxt);
        unselect(R.id.textoImg, R.id.textoTxt);
        unselect(R.id.puntoImg, R.id.puntoTxt);

        nodo = findViewById(R.id.nodo);
        texto = findViewById(R.id.texto);
        punto = findViewById(R.id.punto);
        limpiar = findViewById(R.id.limpiar);
        deshacer = findViewById(R.id.deshacer);
        posicion = findViewById(R.id.posicion);
        carretera = findViewById(R.id.carretera);
        hibrido = findViewById(R.id.hibrido);
        satelite = findViewById(R.id.fisico);
        guardar = findViewById(R.id.guardar);
        terreno = findViewById(R.id.terreno);
        visibleSheet = findViewById(R.id.visibleSheet);
        gap = findViewById(R.id.gap);
        gap2 = findViewById(R.id.gap2);

        // Asks for dark status-bar and navigation-bar icons, which these flags request on platform
        // versions that support them.
        gap.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // In return-path mode the save button is relabelled "Finalizar" with a different icon,
        // since saving will close the activity and hand back the file.
        if(returnPath)
        {
            ((ImageView)findViewById(R.id.guardarImg)).setImageResource(R.drawable.finalizar);
            ((TextView)findViewById(R.id.guardarTxt)).setText("Finalizar");
        }

        mu.distancia = findViewById(R.id.distancia);
        mu.nodos = findViewById(R.id.nodos);


        // Highlights only the hybrid map type, in step with the initial value of mapType.
        unselect(R.id.carreteraImg, R.id.carreteraTxt);
        select(R.id.hibridoImg, R.id.hibridoTxt);
        unselect(R.id.fisicoImg, R.id.fisicoTxt);
        unselect(R.id.terrenoImg, R.id.terrenoTxt);

        nodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(R.id.nodoImg, R.id.nodoTxt);
                unselect(R.id.textoImg, R.id.textoTxt);
                unselect(R.id.puntoImg, R.id.puntoTxt);
                mode = NODO;
            }
        });
        punto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselect(R.id.nodoImg, R.id.nodoTxt);
                unselect(R.id.textoImg, R.id.textoTxt);
                select(R.id.puntoImg, R.id.puntoTxt);
                mode = PUNTO;
            }
        });
        texto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselect(R.id.nodoImg, R.id.nodoTxt);
                select(R.id.textoImg, R.id.textoTxt);
                unselect(R.id.puntoImg, R.id.puntoTxt);
                mode = TEXTO;
            }
        });
        carretera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(R.id.carreteraImg, R.id.carreteraTxt);
                unselect(R.id.hibridoImg, R.id.hibridoTxt);
                unselect(R.id.fisicoImg, R.id.fisicoTxt);
                unselect(R.id.terrenoImg, R.id.terrenoTxt);
                // Each map-type button reapplies the JSON style before switching type. These
                // buttons change only the live map, not the mapType field, which onMapReady alone
                // reads.
                mu.map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
                mu.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        hibrido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselect(R.id.carreteraImg, R.id.carreteraTxt);
                select(R.id.hibridoImg, R.id.hibridoTxt);
                unselect(R.id.fisicoImg, R.id.fisicoTxt);
                unselect(R.id.terrenoImg, R.id.terrenoTxt);
                mu.map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
                mu.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });
        satelite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselect(R.id.carreteraImg, R.id.carreteraTxt);
                unselect(R.id.hibridoImg, R.id.hibridoTxt);
                select(R.id.fisicoImg, R.id.fisicoTxt);
                unselect(R.id.terrenoImg, R.id.terrenoTxt);
                mu.map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
                mu.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        terreno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselect(R.id.carreteraImg, R.id.carreteraTxt);
                unselect(R.id.hibridoImg, R.id.hibridoTxt);
                unselect(R.id.fisicoImg, R.id.fisicoTxt);
                select(R.id.terrenoImg, R.id.terrenoTxt);
                mu.map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
                mu.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });
        // Clear removes every marker and shape from the map, starts the three lists again and
        // zeros the distance. It then shows "DISTANCIA: 0 m" and "0 NODOS".
        limpiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mu.map.clear();
                mu.points = new ArrayList<SuperMarker>();
                mu.texts = new ArrayList<Marker>();
                mu.kms  = new ArrayList<Marker>();
                mu.distance = 0;
                mu.distancia.setText("DISTANCIA: " + Math.round(mu.distance) + " m");
                mu.nodos.setText(mu.points.size() + " NODOS");
            }
        });
        // Undo removes the most recently added route point, both its map marker and its list
        // entry, and then redraws the line without a dragged marker. With no points it does
        // nothing.
        deshacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mu.points.size() > 0) {
                    SuperMarker sm = mu.points.get(mu.points.size() - 1);
                    sm.marker.remove();
                    mu.points.remove(sm);
                    mu.drawPolyline(null);
                }
            }
        });
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only requests the capture; the bitmap comes back later through onSnapshotReady.
                mu.map.snapshot(MapsActivity.this);
            }
        });
        posicion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GPS listening is limited to five seconds after each press. This delayed removal
                // runs even if onLocationChanged already stopped updates after a fix under 50 m.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(lmFine != null)
                        {
                            lmFine.removeUpdates(MapsActivity.this);
                        }
                    }
                }, 5000);
                // Clearing loc makes the first fix after this press accepted whatever its
                // accuracy, so an earlier, more accurate fix cannot block new positions.
                loc = null;
                if ((ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Collapses the sheet so that the map, and the camera moving to the found
                    // position, are visible.
                    bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    KToast.customBackgroudToast(MapsActivity.this, "Localizando", Gravity.CENTER, 2000,
                            R.drawable.background_toast, null , R.drawable.icon_ktoast);
                    lmFine.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MapsActivity.this);
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(MapsActivity.this);
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(MapsActivity.this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null)
                                    {
                                        if(mu.map != null)
                                        {
                                            CameraPosition cp = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                            mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                                        }
                                        else
                                        {
                                            mu.firstCameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).build();
                                        }
                                    }
                                }
                            });
                } else {
                    // Without permission the press only asks for it; on a grant
                    // onRequestPermissionsResult starts the same GPS and last-location lookups.
                    ActivityCompat.requestPermissions(MapsActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST);
                }
            }
        });

        visibleSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // bsb is assigned after the listener above is set, but that listener runs only on a later
        // click, when bsb already exists.
        bsb = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        gap.getLayoutParams().height = heightNavBar;
        gap2.getLayoutParams().height = heightNavBar;

        // The collapsed sheet peeks above the navigation bar by Sys.getPixelsInDP(45, this).
        bsb.setPeekHeight(heightNavBar + Sys.getPixelsInDP(45, this));

        // Only the settled states change anything: collapsed turns map gestures back on and clears
        // optionsVisible, expanded turns gestures off and sets it. Dragging and settling leave the
        // previous values in place.
        bsb.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        mu.map.getUiSettings().setAllGesturesEnabled(true);
                        optionsVisible = false;
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        // Botón arrastrado, momento al comienzo del desplazamiento
                       break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        mu.map.getUiSettings().setAllGesturesEnabled(false);
                        optionsVisible = true;
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        // Botón de ajuste automático, se pliega o se amplía ligeramente para alinearlo
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Stops GPS updates whenever the activity leaves the foreground. In this class updates start
     * again only from the position button or a location-permission grant.
     */
    public void onPause()
    {
        super.onPause();
        if(lmFine != null) {
            lmFine.removeUpdates(this);
        }
    }

    /**
     * Gives mu the map, applies the style, the map type and the gesture settings, and installs the
     * marker-click, long-click and click listeners. It then moves the camera to any location that
     * arrived earlier or to a fixed default view.
     */
    public void onMapReady(GoogleMap googleMap) {

        Handler handler = new Handler();
        // The splash stays up 1500 ms after the map is ready, then removeSplashScreen also shows
        // the long-press hint.
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreen();
                if(!updating)
                {
                    if(!onlyOne)
                    {
                        onlyOne = true;
                    }
                }
            }
        }, 1500);

        mu.map = googleMap;
        mu.map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
        mu.map.setMapType(mapType);
        mu.map.setTrafficEnabled(false);
        mu.map.setIndoorEnabled(false);
        mu.map.setBuildingsEnabled(false);
        mu.map.getUiSettings().setZoomControlsEnabled(false);
        mu.map.getUiSettings().setAllGesturesEnabled(true);
        // Zoom cannot go below level 3, whatever the gestures or camera calls request.
        mu.map.setMinZoomPreference(3);
        mu.map.setOnMarkerDragListener(this);
        // Route points open the type dialog; any other marker not in the kms list, such as a text
        // or point label, is deleted on tap, and kms markers ignore the tap. Returning true
        // consumes the click, so the map does not center on the marker or open an info window.
        mu.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // contains matches a SuperMarker built around the tapped marker against the stored
                // points; the dialog handler later finds the same entry with indexOf in the same
                // way.
                if(mu.points.contains(new SuperMarker(marker))) {
                    // The dialog listener runs after this method returns, so the tapped marker is
                    // kept in a field for onClick to read.
                    markerSelected = marker;
                    // The list position of each entry is the which value passed to onClick. Its
                    // case labels must keep this order; for example "Eliminar", tenth here, is
                    // position 9, which onClick handles as the delete case.
                    ChoiceF[] choices = new ChoiceF[] {
                            new ChoiceF("Ninguno", getResources().getDrawable(R.drawable.ninguno)),
                            new ChoiceF("Cto", getResources().getDrawable(R.drawable.cto)),
                            new ChoiceF("Caja cobre", getResources().getDrawable(R.drawable.cajacobre)),
                            new ChoiceF("Arqueta", getResources().getDrawable(R.drawable.arqueta)),
                            new ChoiceF("Poste", getResources().getDrawable(R.drawable.poste)),
                            new ChoiceF("Empalme", getResources().getDrawable(R.drawable.empalme)),
                            new ChoiceF("Cámara", getResources().getDrawable(R.drawable.camara)),
                            new ChoiceF("Obstrucción", getResources().getDrawable(R.drawable.obstruccion)),
                            new ChoiceF("Cliente", getResources().getDrawable(R.drawable.cliente)),
                            new ChoiceF("Eliminar", getResources().getDrawable(R.drawable.eliminar))
                    };
                    ChoiceAdapterF choiceAdapter = new ChoiceAdapterF(MapsActivity.this, choices);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_Material_Light_Dialog);
                    // -1 starts the list with no row checked; picking any row calls this
                    // activity's onClick with that row's position.
                    builder.setSingleChoiceItems(choiceAdapter, -1, MapsActivity.this);
                    android.app.AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.getListView().setDividerHeight(0);
                    if(mu.points.size() > 0) {
                        alert.show();
                    }
                }
                else {
                    if(!mu.kms.contains(marker))
                    {
                        marker.remove();
                    }
                }
                return true;
            }
        });

        // The stored camera position is used once and then cleared, so later location results
        // animate the live map directly.
        if(mu.firstCameraPosition != null) {
            mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(mu.firstCameraPosition));
            mu.firstCameraPosition = null;
        } else {
            // Zoom 5 gives a wide view for when no last location was available before the map
            // loaded.
            CameraPosition cp = new CameraPosition.Builder().target(new LatLng(39.65, -3)).zoom(5).build();
            mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }

        mu.map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // A long press anywhere opens the options sheet, which is also how optionsVisible
                // becomes true and map gestures stop.
                bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        mu.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            public void onMapClick(final LatLng latlng) {
                latLngSelected = latlng;
                // While the options sheet is open a tap adds nothing, but the distance and node
                // labels below are still refreshed.
                if(!optionsVisible) {
                    if (mode == NODO) {
                        mu.drawRoute(latlng);
                    } else if (mode == TEXTO) {
                        final AlertDialog alert = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                        alert.setMessage("Introduce el texto");

                        final EditText input = new EditText(MapsActivity.this);
                        // Text labels are capped at 35 characters as typed.
                        input.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(35)
                        });
                        input.setBackgroundTintList(ColorStateList.valueOf(0x00FFFFFF));
                        input.setTextColor(-2013265920);
                        input.requestFocus();
                        alert.setView(input, Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this), Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this));
                        // Ok draws whatever text is typed, possibly an empty string, at
                        // latLngSelected and hides the keyboard; Cancel only hides the keyboard
                        // and closes.
                        alert.setButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mu.drawText(input.getText().toString(), latLngSelected, mu.texts);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            }
                        });
                        alert.setButton2("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        });

                        alert.show();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open so typing can start at once; both dialog
                        // buttons hide it again.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } else if (mode == PUNTO) {
                        final AlertDialog alert = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                        alert.setMessage("Introduce la letra o símbolo");
                        final EditText input = new EditText(MapsActivity.this);
                        // The filter caps the label at three characters, but afterTextChanged
                        // commits on the first edit, so typing a single character, say "A", draws
                        // the point "A" and closes the dialog at once. Only text pasted in one
                        // edit can reach the three-character limit.
                        input.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(3)
                        });
                        input.setBackgroundTintList(ColorStateList.valueOf(0x00FFFFFF));
                        input.setTextColor(-2013265920);
                        input.requestFocus();
                        alert.setView(input, Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this), Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this));
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                mu.drawPoint(input.getText().toString(), latLngSelected);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                alert.cancel();
                            }
                        });
                        alert.show();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
                // On screen the distance keeps one decimal through df, for example 1234.56 shows
                // as "1234.6 m", while the snapshot and the clear button round to whole metres.
                mu.distancia.setText("DISTANCIA: " + df.format(mu.distance) + " m");
                mu.nodos.setText(mu.points.size() + " NODOS");
            }
        });

    }
    /**
     * Pattern "0.0" gives at least one integer digit and exactly one decimal, so 0.04 shows as
     * "0.0".
     */
    DecimalFormat df = new DecimalFormat("0.0");

    @Override
    public void onLocationChanged(final Location location) {
        // Keeps the most accurate fix since the position button was pressed: a 30 m fix replaces
        // an 80 m one, but not the other way round.
        if(loc == null || loc.getAccuracy() > location.getAccuracy()) {
            loc = location;
        }
        // Once the kept fix is under 50 m, further GPS updates are stopped; coarser fixes keep
        // updates running until the five-second cutoff or onPause.
        if(loc.getAccuracy() < 50 && lmFine != null) {
            lmFine.removeUpdates(this);
        }
        // Fixes with an accuracy radius of 2000 m or more are kept but do not move the camera; for
        // example a 1500 m fix recentres at zoom 18, while a 2500 m fix leaves the view where it
        // is.
        if(loc.getAccuracy() < 2000) {
            CameraPosition cp = new CameraPosition.Builder().target(new LatLng(loc.getLatitude(), loc.getLongitude())).zoom(18).build();
            mu.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Builds a stamped copy of the snapshot and passes it to takeScreenshot. If the mutable copy
     * cannot be made, the original bitmap is saved without the stamp.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        Bitmap dest;
        String dst;
        String nds;
        try {
            dst = "DISTANCIA: " + Math.round(mu.distance) + " m";
            nds =  mu.points.size() + " NODOS";
            // Uses the snapshot's own pixel config and falls back to ARGB_8888 when it has none;
            // copy with true gives a mutable bitmap that a Canvas can draw on.
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            dest = bitmap.copy(config, true);
        }
        catch (Exception e)
        {
            takeScreenshot(bitmap);
            return;
        }

        try {
            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(Sys.getPixelsInDP(18, this));
            float bar = Sys.getPixelsInDP(45, this);
            float margin = Sys.getPixelsInDP(10, this);
            // The stamp is a white strip as tall as the bar value across the bottom of the image.
            // For a 1000 px image with a 120 px bar, it covers rows 880 to 1000.
            float top = dest.getHeight() - bar;
            float bottom = dest.getHeight();
            canvas.drawRect(0.0F, top, dest.getWidth(), bottom, paint);
            paint.setColor(Color.DKGRAY);
            Rect nodeBox = new Rect();
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.getTextBounds(nds, 0, nds.length(), nodeBox);
            // Each text's baseline sits half the node text's height below the strip's middle line.
            // In the example above the middle is 940, so a 30 px tall text gets baseline 955 and
            // ends up roughly centred.
            top = top + bar / 2;
            canvas.drawText(dst, margin, top + nodeBox.height() / 2, paint);
            // The node count is right-aligned: it starts at width minus margin minus its measured
            // width, so it ends one margin from the right edge. The distance starts one margin
            // from the left.
            canvas.drawText(nds, dest.getWidth() - margin - nodeBox.width(), top + nodeBox.height() / 2, paint);
        }
        catch(Exception e) {

        }
        takeScreenshot(dest);
    }



    /**
     * All three drag callbacks redraw the line with the dragged marker, so the route follows the
     * marker while it moves, not only when it is dropped.
     */
    public void onMarkerDragStart(Marker marker) {
        mu.drawPolyline(marker);
    }

    public void onMarkerDrag(Marker marker) {
        mu.drawPolyline(marker);
    }

    public void onMarkerDragEnd(Marker marker) {
        mu.drawPolyline(marker);
    }


    Marker markerSelected;
    /**
     * The list position chosen in the type dialog, kept in a field because the CTO and CT input
     * listeners read it later instead of which.
     */
    int itemSelected;
    /**
     * Applies the chosen type to markerSelected. Fixed-label types redraw the marker at once with
     * a short description; CTO and CT first ask for a number; position 9 deletes the point. Each
     * redraw replaces the list entry at the marker's index with a new SuperMarker that holds the
     * marker drawMarker returns.
     */
    public void onClick(DialogInterface dialog, int which) {
        itemSelected = which;
        dialog.dismiss();
        SuperMarker sm;
        switch(which){
            case SuperMarker.NONE:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "";
                // indexOf relies on the same match as the marker-click lookup; the index is passed
                // to drawMarker and is also the slot that set overwrites.
                int index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.CTO:
                // The CTO number dialog commits in two ways: once six digits are typed,
                // afterTextChanged saves and closes without a button press, and Ok saves whatever
                // is typed, even an empty field, which gives the description "CTO ".
                final AlertDialog alert = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                alert.setMessage("Introduce la CTO");
                final EditText input = new EditText(MapsActivity.this);
                input.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(6)
                });
                input.setBackgroundTintList(ColorStateList.valueOf(0x00FFFFFF));
                input.setTextColor(-2013265920);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input, Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this), Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this));
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The filter allows at most six characters, so this fires exactly when the
                        // sixth digit arrives; for example typing 123456 saves "CTO 123456".
                        if (editable.toString().length() >= 6) {
                            SuperMarker sm = new SuperMarker(markerSelected);
                            sm.type = itemSelected;
                            sm.descripcion = "CTO " + input.getText().toString();
                            int index = mu.points.indexOf(sm);
                            sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                            mu.points.set(index, sm);
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            alert.cancel();
                        }
                    }
                });
                alert.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SuperMarker sm = new SuperMarker(markerSelected);
                        sm.type = itemSelected;
                        sm.descripcion = "CTO " + input.getText().toString();
                        int index = mu.points.indexOf(sm);
                        sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                        mu.points.set(index, sm);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        alert.cancel();
                    }
                });
                alert.show();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case SuperMarker.CAJA_COBRE:
                // Same flow as the CTO dialog with the prefix "CT ": six digits commit on their
                // own, and Ok commits any shorter entry.
                final AlertDialog alertC = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                alertC.setMessage("Introduce la CT");
                final EditText inputC = new EditText(MapsActivity.this);
                inputC.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(6)
                });
                inputC.setBackgroundTintList(ColorStateList.valueOf(0x00FFFFFF));
                inputC.setTextColor(-2013265920);
                inputC.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertC.setView(inputC, Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this), Sys.getPixelsInDP(20, MapsActivity.this), Sys.getPixelsInDP(0, MapsActivity.this));
                inputC.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable.toString().length() >= 6) {
                            SuperMarker sm = new SuperMarker(markerSelected);
                            sm.type = itemSelected;
                            sm.descripcion = "CT " + inputC.getText().toString();
                            int index = mu.points.indexOf(sm);
                            sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                            mu.points.set(index, sm);
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputC.getWindowToken(), 0);
                            alertC.cancel();
                        }
                    }
                });
                alertC.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SuperMarker sm = new SuperMarker(markerSelected);
                        sm.type = itemSelected;
                        sm.descripcion = "CT " + inputC.getText().toString();
                        int index = mu.points.indexOf(sm);
                        sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                        mu.points.set(index, sm);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputC.getWindowToken(), 0);
                        alertC.cancel();
                    }
                });
                alertC.show();
                InputMethodManager immC = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                immC.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case SuperMarker.ARQUETA:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "ARQ";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.POSTE:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "POSTE";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.EMPALME:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "EMP";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.CAMARA:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "CR";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.OBSTRUCCION:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "OBS";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            case SuperMarker.CLIENTE:
                sm = new SuperMarker(markerSelected);
                sm.type = which;
                sm.descripcion = "CLIENTE";
                index = mu.points.indexOf(sm);
                sm.marker = mu.drawMarker(sm.marker.getPosition(), sm.type, sm.descripcion, index);
                mu.points.set(index, sm);
                break;
            // Delete removes the marker from the map and its entry from the route points, then
            // redraws the line without a dragged marker. The literal 9 is the position of
            // "Eliminar" in the choices array.
            case 9:
                markerSelected.remove();
                mu.points.remove(new SuperMarker(markerSelected));
                mu.drawPolyline(null);
                break;
        }
    }



    /**
     * One row of the marker-type dialog: a label, an optional icon and an enabled flag. The
     * two-argument constructor used by onMarkerClick leaves every row enabled.
     */
    class ChoiceF
    {
        private String _name;
        private Drawable _img;
        private boolean _enabled;
        public ChoiceF(String name, Drawable img)
        {
            _name = name;
            _img = img;
            _enabled = true;
        }
        public ChoiceF(String name)
        {
            _name = name;
            _img = null;
            _enabled = true;
        }
        public ChoiceF(String name, boolean enabled)
        {
            _name = name;
            _img = null;
            _enabled = enabled;
        }
        public String getName()
        {
            return _name;
        }
        public Drawable getImg()
        {
            return _img;
        }
        public boolean getEnabled()
        {
            return _enabled;
        }
    }

    /**
     * Adapter for the marker-type dialog rows, inflating the choicefab layout for each ChoiceF.
     * Rows whose ChoiceF is disabled are greyed and cannot be picked.
     */
    static class ChoiceAdapterF extends ArrayAdapter
    {
        private static final int RESOURCE = R.layout.choicefab;
        private LayoutInflater inflater;

        public ChoiceAdapterF(Context context, ChoiceF[] choices)
        {
            super(context, RESOURCE, choices);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list ask isEnabled for each row instead of treating every
            // row as selectable.
            return false;
        }

        @Override
        public boolean isEnabled(int i)
        {
            ChoiceF item = (ChoiceF)getItem(i);
            return item.getEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // A recycled row view is reused as it is. Text, colour and icon are then set on every
            // call, so nothing from the row's previous item is left showing.
            if(convertView == null)
            {
                view = inflater.inflate(RESOURCE, null);
                ViewHolder holder = new ViewHolder();
                holder.nameTxVw = view.findViewById(R.id.choiceTxt);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
            }

            ChoiceF item = (ChoiceF)getItem(position);

            TextView viewName = view.findViewById(R.id.choiceTxt);
            viewName.setText(item.getName());
            // 0xFFDDDDDD is opaque light grey for disabled rows; enabled rows are black.
            if(!item.getEnabled())
            {
                viewName.setTextColor(0xFFDDDDDD);
            }
            else
            {
                viewName.setTextColor(Color.BLACK);
            }
            ImageView img = (ImageView) view.findViewById(R.id.choiceImg);

            // A null drawable, as from the one-argument constructors, leaves the row with no icon.
            img.setImageDrawable(item.getImg());

            return view;
        }

        static class ViewHolder
        {
            TextView nameTxVw;
        }
    }
}
