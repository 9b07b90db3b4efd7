/*
 * Boots MainActivity under Robolectric, lets its first screen settle, renders the window to
 * target/tela.png and prints the activity's class name and the server address the app resolved.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Inicia o app com o Robolectric como hospedeiro: mvn test -Dtest=Iniciar -Dservidor=http://127.0.0.1:8080 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The optional -Dservidor value goes into the SigaVan preferences before the activity is
        // built, because MainActivity reads the server from there.
        if (System.getProperty("servidor") != null) {
            app.getSharedPreferences("SigaVan", Context.MODE_PRIVATE).edit().putString("servidor", System.getProperty("servidor")).commit();
        }
        Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work so layout posted during setup finishes before the window is
        // measured and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View raiz = tela.getWindow().getDecorView();
        // NATIVE graphics mode gives this bitmap real pixels; a zero-size decor view would make
        // createBitmap throw.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Tela: " + tela.getClass().getSimpleName() + " (imagem em target/tela.png), servidor " + MainActivity.servidor(app));
    }
}
