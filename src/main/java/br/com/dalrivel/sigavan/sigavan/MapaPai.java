/*
 * Guardian screen reached for tipo_user 2: same layout and message dialog as MainMotorista, but
 * each creation also starts MessageService, which polls the server for new messages.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class MapaPai extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensagens);
        startService(new Intent(this, MessageService.class));
    }

    public void onClickMensagens(View view) {
        new MessageActivity().show(getSupportFragmentManager(), "mensagens");
    }
}
