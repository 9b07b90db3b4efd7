/*
 * Bridge for page JavaScript in a WebView that has this object registered. showToast turns a login
 * string "uid%van%assinante%motorista", for example "12%3%1%0", into extras and restarts
 * MainActivity. MainActivity stores those extras only while it has no uid saved. convidaMotorista
 * opens a share chooser with a fixed invitation text for the driver.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class WebAppInterface {

    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Receives the login data from the web page and restarts MainActivity with it */
    @JavascriptInterface
    public void showToast(String info) {
        Intent intent = new Intent(mContext, MainActivity.class);
        String[] data = info.split("%");
        // Needs at least four "%" parts, and parts 0, 2 and 3 must be integers, because split and
        // Integer.valueOf throw otherwise.
        intent.putExtra("uid" , Integer.valueOf(data[0]));
        intent.putExtra("van" , data[1]);
        intent.putExtra("assinante" , Integer.valueOf(data[2]));
        intent.putExtra("motorista" , Integer.valueOf(data[3]));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void convidaMotorista() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Olá, meu filho é seu passageiro. Você já está cadastrado no aplicativo SIGA VAN? Caso esteja, me envie sua senha de rastreamento. Caso não esteja, cadastre-se! É gratuito!";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sigavan - Solicitação de Código");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        mContext.startActivity(Intent.createChooser(sharingIntent, "Pedir por"));
    }

}
