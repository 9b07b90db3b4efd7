/*
 * Robolectric tests of the message dialog and MessageService against a local MockWebServer. Each
 * test queues canned response bodies, drives MainMotorista or MapaPai into showing the dialog,
 * then checks the request path sent, the rows or toasts shown, the notifications posted and the
 * per-van last-id keys saved in preferences. Guardian lists are "id~name" entries and message
 * records are "id%code%yyyy-MM-dd HH:mm:ss", both joined by semicolons.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * A new server per test instance; responses are served in the order they are enqueued.
     */
    MockWebServer servidor = new MockWebServer();
    SharedPreferences prefs;

    @Before
    public void preparar() throws IOException {
        // Port 0 lets the system pick a free port, which is then written into the servidor
        // preference along with uid 12 and van 7.
        servidor.start(InetAddress.getByName("127.0.0.1"), 0);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        prefs.edit().putString("servidor", "http://127.0.0.1:" + servidor.getPort())
                .putInt("uid", 12).putString("van", "7").commit();
    }

    @After
    public void parar() throws IOException {
        servidor.shutdown();
    }

    /**
     * tipo_user is saved before the activity is built because the dialog's behaviour depends on
     * it; idle() lets the fragment transaction from the click commit so findFragmentByTag finds
     * it.
     */
    private MessageActivity abrirMensagens(Class<? extends FragmentActivity> tela, int tipo_user) {
        prefs.edit().putInt("tipo_user", tipo_user).commit();
        FragmentActivity activity = Robolectric.buildActivity(tela).setup().get();
        MainActivityTest.botao(activity, "Mensagens").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageActivity mensagens = (MessageActivity) activity.getSupportFragmentManager().findFragmentByTag("mensagens");
        assertTrue(mensagens.getDialog().isShowing());
        return mensagens;
    }

    /**
     * Waits up to one second for the next recorded request and returns its path, or null if none
     * arrived, so a missing call fails the equality check instead of hanging.
     */
    private String caminho() throws InterruptedException {
        RecordedRequest pedido = servidor.takeRequest(1, TimeUnit.SECONDS);
        return pedido == null ? null : pedido.getPath();
    }

    /**
     * Asks the adapter for a fresh row view, so rows can be inspected without laying out the
     * ListView.
     */
    private View linha(MessageActivity mensagens, int posicao) {
        ListView lista = (ListView) mensagens.getView().findViewById(R.id.messages);
        return lista.getAdapter().getView(posicao, null, lista);
    }

    @Test
    public void motoristaVeResponsaveis() throws Exception {
        servidor.enqueue(new MockResponse().setBody("12~Ana Souza;15~Bruno Lima"));
        MessageActivity mensagens = abrirMensagens(MainMotorista.class, 1);
        // The guardian lookup sends van 7 and an empty uid, and rows keep the server's order, so
        // position 1 is the second entry.
        assertEquals("/sigavan/wordpress/follow/?modo=buscar&van=7&uid=", caminho());
        assertEquals("Bruno Lima", ((TextView) linha(mensagens, 1).findViewById(R.id.nome_aluno_msg)).getText().toString());
    }

    @Test
    public void motoristaSemResponsaveisAvisa() {
        // An empty body means no guardians and yields this toast.
        servidor.enqueue(new MockResponse());
        abrirMensagens(MainMotorista.class, 1);
        assertEquals("Nenhum Responsável cadastrado para receber mensagens.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motoristaEnviaMensagem() throws Exception {
        servidor.enqueue(new MockResponse().setBody("15~Bruno Lima"));
        View linha = linha(abrirMensagens(MainMotorista.class, 1), 0);
        // Discards the follow/ lookup so the next caminho() sees the first send.
        caminho();
        String[] botoes = {"escola", "casa", "ligue", "aguardo"};
        for (int i = 0; i < botoes.length; i++) {
            servidor.enqueue(new MockResponse());
            linha.findViewWithTag(botoes[i]).performClick();
            // Buttons tagged escola, casa, ligue and aguardo send codes 1 to 4, with resp taken
            // from the row's id 15.
            assertEquals("/sigavan/wordpress/msg/?modo=salvar&msg=" + (i + 1) + "&van=7&resp=15&lastid=", caminho());
            assertEquals("Mensagem Enviada.", ShadowToast.getTextOfLatestToast());
        }
        // An HTTP 500 counts as a failed send.
        servidor.enqueue(new MockResponse().setResponseCode(500));
        linha.findViewWithTag("escola").performClick();
        assertEquals("Mesagem não enviada. Verificar Conexão.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paiVeMensagensNovas() throws Exception {
        prefs.edit().putInt("assinante", 1).commit();
        // A subscriber with no lastid7 key asks for lastid=0; code 2 is rendered as its text, with
        // the date rewritten day/month/year and the time after às, and record id 3 is saved as
        // lastid7.
        servidor.enqueue(new MockResponse().setBody("3%2%2026-03-05 07:30:15"));
        MessageActivity mensagens = abrirMensagens(MapaPai.class, 2);
        assertEquals(MessageService.class.getName(), shadowOf(mensagens.getActivity()).getNextStartedService().getComponent().getClassName());
        assertEquals("/sigavan/wordpress/msg/?modo=buscarnovo&msg=&van=7&resp=12&lastid=0", caminho());
        assertEquals("05/03/2026 : Aluno chegou em casa. às 07:30:15", ((TextView) linha(mensagens, 0).findViewById(R.id.msg)).getText().toString());
        assertEquals(3, prefs.getInt("lastid7", 0));
    }

    @Test
    public void paiIgnoraRegistroMalFormado() throws Exception {
        // The first record has only two fields and the second's datetime has no date part, so both
        // are skipped and lastid7 keeps 5.
        prefs.edit().putInt("assinante", 1).putInt("lastid7", 5).commit();
        servidor.enqueue(new MockResponse().setBody("6%1;7%2%07:30:15"));
        MessageActivity mensagens = abrirMensagens(MapaPai.class, 2);
        assertEquals("/sigavan/wordpress/msg/?modo=buscarnovo&msg=&van=7&resp=12&lastid=5", caminho());
        assertEquals(0, ((ListView) mensagens.getView().findViewById(R.id.messages)).getAdapter().getCount());
        assertEquals(5, prefs.getInt("lastid7", 0));
    }

    @Test
    public void paiSemMensagensAvisa() {
        prefs.edit().putInt("assinante", 1).commit();
        // No records yields the empty-list toast.
        servidor.enqueue(new MockResponse());
        abrirMensagens(MapaPai.class, 2);
        assertEquals("Nenhuma mensagem para exibir.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paiNaoAssinanteVePropaganda() {
        // A non-subscriber is sent to the propaganda page through Login and no message request is
        // made.
        prefs.edit().putInt("assinante", 0).commit();
        Activity mapa = abrirMensagens(MapaPai.class, 2).getActivity();
        Intent propaganda = shadowOf(mapa).getNextStartedActivity();
        assertEquals(Login.class.getName(), propaganda.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + servidor.getPort() + "/sigavan/wordpress/propaganda", propaganda.getStringExtra("url"));
        assertEquals(0, servidor.getRequestCount());
    }

    private NotificationManager avisos() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void servicoAvisaNovaMensagemACada10s() throws Exception {
        // The service keeps its own key, lastidsrv plus van, apart from the dialog's lastid7.
        prefs.edit().putInt("lastidsrv7", 2).commit();
        servidor.enqueue(new MockResponse().setBody("3%4%2026-03-05 07:30:15"));
        ServiceController<MessageService> servico = Robolectric.buildService(MessageService.class).create();
        // Nothing is fetched in the first nine seconds; the loop then waits up to five more for
        // the first poll to change the saved id.
        Thread.sleep(9000);
        assertEquals(0, servidor.getRequestCount());
        for (int i = 0; i < 100 && prefs.getInt("lastidsrv7", 0) == 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("/sigavan/wordpress/msg/?modo=buscarnovo&msg=&van=7&resp=12&lastid=2", caminho());
        Notification aviso = shadowOf(avisos()).getAllNotifications().get(0);
        assertEquals("SigaVan - Nova Mensagem", aviso.extras.getString(Notification.EXTRA_TITLE));
        // Code 4 maps to "Aguardando aluno." and the time is appended after a dash.
        assertEquals("Aguardando aluno. - 07:30:15", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.marker, aviso.getSmallIcon().getResId());
        assertEquals(3, prefs.getInt("lastidsrv7", 0));
        servico.destroy();
    }

    @Test
    public void servicoSemNovidadeNaoAvisa() {
        prefs.edit().putInt("lastidsrv7", 2).commit();
        servidor.enqueue(new MockResponse());
        ServiceController<MessageService> servico = Robolectric.buildService(MessageService.class).create();
        // getmessages() is called directly instead of waiting for the timer; an empty body posts
        // nothing and keeps the id.
        servico.get().getmessages();
        servico.destroy();
        assertEquals(0, shadowOf(avisos()).size());
        assertEquals(2, prefs.getInt("lastidsrv7", 0));
    }

    @Test
    public void servicoIgnoraRegistroMalFormado() {
        prefs.edit().putInt("lastidsrv7", 2).commit();
        // Only the third record is well formed, so one notification is posted and its id 5 is
        // saved; the second response, a lone newline, adds nothing.
        servidor.enqueue(new MockResponse().setBody("3%1;4%3%07:30:15;5%2%2026-03-05 07:30:15"));
        servidor.enqueue(new MockResponse().setBody("\n"));
        MessageService servico = Robolectric.buildService(MessageService.class).create().get();
        servico.getmessages();
        servico.getmessages();
        servico.onDestroy();
        assertEquals("Aluno chegou em casa. - 07:30:15", shadowOf(avisos()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(avisos()).size());
        assertEquals(5, prefs.getInt("lastidsrv7", 0));
    }
}
