/*
 * Entry screen that chooses what to show from the saved user type. On the first launch after
 * login, it copies the extras uid, van and assinante from the launching intent into the "SigaVan"
 * preferences. Type -1 shows the role-choice layout, 1 opens the driver screen and 2 opens the
 * guardian map. The two click handlers save the chosen role as tipo_user and open Login with the
 * account page URL, and the driver path requires GPS first. servidor gives the base address that
 * every class here uses to build its URLs.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class MainActivity extends ActionBarActivity {

    /**
     * User id loaded from preferences in onCreate; -1 means no login has been stored yet.
     */
    Integer uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        uid = prefs.getInt("uid", -1);
        Integer tipo_user = prefs.getInt("tipo_user", -1);
        // Only runs while no uid is stored, and the extras read here come from
        // WebAppInterface.showToast. A missing uid extra stores -1, so the next launch takes this
        // branch again.
        if (uid < 0) {
            int uid = getIntent().getIntExtra("uid", -1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("uid", uid);
            editor.apply();
            // getStringExtra returns null when the extra is absent, and String.valueOf then stores
            // the text "null" under "van".
            editor.putString("van", String.valueOf(getIntent().getStringExtra("van")));
            editor.apply();
            Integer assinante = getIntent().getIntExtra("assinante", -1);
            editor.putInt("assinante", assinante);
            editor.apply();
            Integer motorista =  getIntent().getIntExtra("motorista", -1);
            // A positive motorista flag sends only this launch to the driver screen; it is not
            // written to preferences, where tipo_user is saved only by the click handlers.
            if(motorista > 0){
                tipo_user = 1;
            }
        }
        // Any type other than -1, 1 or 2 sets no layout and starts no activity.
        if(tipo_user == -1) {
            setContentView(R.layout.activity_main);
        }
        else if(tipo_user == 1) {
            Intent intent = new Intent(this, MainMotorista.class);
            startActivity(intent);
        }
        else if(tipo_user == 2) {
            Intent intent = new Intent(this, MapaPai.class);
            startActivity(intent);
        }

    }

    public void onClickMotorista(View view) {
        Integer tipo_user = 1;
        SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The role is saved before the GPS check, so it stays saved even if the user cancels the
        // dialog below.
        editor.putInt("tipo_user", tipo_user);
        editor.apply();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off, a non-cancelable dialog offers two choices: "Configurar" opens the system
        // location settings, and "Cancelar" closes the dialog and sends the user to the home
        // screen.
        if (!statusOfGPS) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Você está com o GPS desabilitado. Para utilizar o aplicativo como transportador é necessário habilitá-lo.")
                    .setCancelable(false)
                    .setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        }
                    })
                    .setNegativeButton("Cancelar",  new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                            Intent setIntent = new Intent(Intent.ACTION_MAIN);
                            setIntent.addCategory(Intent.CATEGORY_HOME);
                            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(setIntent);
                        }
                    });
            final AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
        else{
            Intent intent = new Intent(this, Login.class);
            // Same account page as the guardian path, with the extra query tipouser=1.
            String url = servidor(this) + "/sigavan/wordpress/minha-conta/?tipouser=1";
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Guardian path: saves role 2 and opens the account page without checking GPS.
     */
    public void onClickResponsavel(View view) {
        Integer tipo_user = 2;
        SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tipo_user", tipo_user);
        editor.apply();
        Intent intent = new Intent(this, Login.class);
        String url = servidor(this) + "/sigavan/wordpress/minha-conta/";
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity.
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }

    /** Endereço do site do SigaVan: a configuração "servidor" em "SigaVan" */
    static String servidor(Context c) {
        // Each server URL in these classes is this base plus a path such as
        // "/sigavan/wordpress/msg/".
        return c.getSharedPreferences("SigaVan", Context.MODE_PRIVATE).getString("servidor", "http://203.0.113.10");
    }
}
