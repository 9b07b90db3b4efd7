/*
 * Robolectric tests for the start flow: MainActivity either forwards a returning user by the
 * stored tipo_user or offers Motorista and Responsável buttons, checks GPS for drivers and opens
 * Login with a server URL. Login then hosts a WebView whose Android bridge writes the account back
 * and reopens MainActivity, or shares an invitation. Each test builds fresh activities over the
 * shared SigaVan preferences, seeded here with a fixed server.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    SharedPreferences prefs;

    @Before
    public void preparar() {
        // Points the server at port 9 on loopback so every expected URL below starts with this
        // fixed prefix.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        prefs.edit().putString("servidor", "http://127.0.0.1:9").commit();
    }

    /**
     * Returns the first view in the window whose text contains texto (FIND_VIEWS_WITH_TEXT matches
     * case-insensitively); with no match get(0) throws IndexOutOfBoundsException rather than
     * returning null.
     */
    static View botao(Activity activity, String texto) {
        ArrayList<View> achados = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        return achados.get(0);
    }

    /**
     * An ACTION_MAIN intent with CATEGORY_HOME is how the app sends the user to the launcher.
     */
    static void assertInicio(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * GPS availability is set on the shadow LocationManager before the activity is built, so the
     * activity sees the chosen state.
     */
    private MainActivity escolha(boolean gps) {
        LocationManager local = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(local).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void primeiraVezMostraEscolha() {
        MainActivity main = escolha(true);
        assertNotNull(botao(main, "Motorista"));
        assertNotNull(botao(main, "Responsável"));
        // With no uid stored, nothing is launched and the choice screen stays.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tipoGuardadoAbreTelaDoUsuario() {
        // tipo_user 1 forwards to MainMotorista and 2 to MapaPai, each on a newly built
        // MainActivity over the same preferences.
        prefs.edit().putInt("uid", 12).putInt("tipo_user", 1).commit();
        assertEquals(MainMotorista.class.getName(), shadowOf(escolha(true)).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putInt("tipo_user", 2).commit();
        assertEquals(MapaPai.class.getName(), shadowOf(escolha(true)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void motoristaComGpsAbreLogin() {
        MainActivity main = escolha(true);
        botao(main, "Motorista").performClick();
        // The click stores tipo_user 1 before starting Login, whose url gets ?tipouser=1 appended
        // to the account page.
        assertEquals(1, prefs.getInt("tipo_user", -1));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/sigavan/wordpress/minha-conta/?tipouser=1", login.getStringExtra("url"));
    }

    @Test
    public void motoristaSemGpsPedeConfiguracao() {
        MainActivity main = escolha(false);
        // With GPS off, the first click shows an alert; its positive button opens location
        // settings, and idle() flushes the posted click handling.
        botao(main, "Motorista").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        botao(main, "Motorista").performClick();
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        // On the second alert the negative button dismisses it and sends the user home.
        alerta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alerta.isShowing());
        assertInicio(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void responsavelAbreLogin() {
        MainActivity main = escolha(true);
        botao(main, "Responsável").performClick();
        assertEquals(2, prefs.getInt("tipo_user", -1));
        // Responsável stores tipo_user 2 and opens the account page with no query string.
        assertEquals("http://127.0.0.1:9/sigavan/wordpress/minha-conta/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void voltarVaiParaInicio() {
        MainActivity main = escolha(true);
        // Back on the choice screen launches the home intent.
        main.onBackPressed();
        assertInicio(shadowOf(main).getNextStartedActivity());
    }

    private Login abrirLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("url", "http://127.0.0.1:9/sigavan/wordpress/minha-conta/");
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    private WebView pagina(Login login) {
        // Login sets the WebView itself as content, so it is child 0 of android.R.id.content.
        return (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebAppInterface ponte(Login login) {
        // The bridge registered under the name Android is fetched from the shadow so tests can
        // call its methods as page JavaScript would.
        return (WebAppInterface) shadowOf(pagina(login)).getJavascriptInterface("Android");
    }

    @Test
    public void loginCarregaPaginaComPonte() {
        WebView pagina = pagina(abrirLogin());
        assertEquals("http://127.0.0.1:9/sigavan/wordpress/minha-conta/", shadowOf(pagina).getLastLoadedUrl());
        assertTrue(pagina.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(pagina).getJavascriptInterface("Android"));
        // false means the default client lets the WebView load other URLs itself.
        assertFalse(shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, "http://127.0.0.1:9/outra"));
    }

    @Test
    public void loginDevolveDadosEAbreTela() {
        Login login = abrirLogin();
        // The %-separated string carries uid, van, assinante and a final field; with a final 1 the
        // rebuilt MainActivity forwards to MainMotorista.
        ponte(login).showToast("12%7%0%1");
        Intent volta = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), volta.getComponent().getClassName());
        // The intent Login started is replayed into a real MainActivity, which routes by what the
        // bridge stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, volta).setup().get();
        assertEquals(12, prefs.getInt("uid", -1));
        assertEquals("7", prefs.getString("van", ""));
        assertEquals(0, prefs.getInt("assinante", -1));
        assertEquals(MainMotorista.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void convidaMotoristaCompartilha() {
        Login login = abrirLogin();
        ponte(login).convidaMotorista();
        // convidaMotorista wraps a share intent, whose text mentions SIGA VAN, in a chooser titled
        // Pedir por.
        Intent escolha = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        assertEquals("Pedir por", escolha.getStringExtra(Intent.EXTRA_TITLE));
        Intent convite = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(convite.getStringExtra(Intent.EXTRA_TEXT).contains("SIGA VAN"));
    }
}
