/*
 * Background service that polls the server for new guardian messages and posts a notification for
 * each one. onCreate reads the uid once and starts a Timer. Every run of the timer re-reads the
 * van, requests messages newer than the position saved under "lastidsrv" plus the van, and hands
 * each reply line to addnotification. addnotification then advances that saved position. This
 * position is stored separately from the "lastid" key used by MessageActivity, so the dialog and
 * the service each track their own place.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MessageService extends Service
{
    Timer timer;
    TimerTask timerTask;
    int uid;
    String van;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        // Read only once per service instance, so a later login is picked up only after the
        // service is created again.
        uid = prefs.getInt("uid", -1);
        startTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // First poll after 10 seconds, then every 10 seconds, on the Timer's own background
        // thread.
        timer.schedule(timerTask, 10000, 10000);
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                getmessages();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopRepeatingTask();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void stopRepeatingTask() throws IOException{
        // Cancelling and nulling the timer makes a second call do nothing.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    protected void getmessages() {
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        String inputLine;
        int lastid;
        SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        // van is re-read on every poll and shared with addnotification, which uses it for its
        // preference key.
        van = prefs.getString("van", "-1");
        lastid = prefs.getInt("lastidsrv"+van, 0);
        String params = "&van="+van+"&resp="+uid+"&lastid="+lastid;
        String endereco = MainActivity.servidor(this) + "/sigavan/wordpress/msg/?modo=buscarnovo&msg="+params;
        android.os.StrictMode.setThreadPolicy(policy);

        try {
            URL obj = new URL(endereco);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            SharedPreferences.Editor editor;
            while ((inputLine = in.readLine()) != null) {
                // Notifications are posted before the line is also stored under "messages" plus
                // the van, the same key MessageActivity reads.
                addnotification(inputLine);
                editor = prefs.edit();
                editor.putString("messages"+this.van, inputLine);
                editor.apply();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same "id%code%date time" entries as MessageActivity.parseMessages. The message id
     * is used as the notification id, so each message gets its own notification. The saved
     * position ends as the id of the last valid entry; for "9%2%A B" the notice reads "Aluno
     * chegou em casa. - B" and the position becomes 9.
     */
    private void addnotification(String inputLine) {
        String[] messages = inputLine.split(";");
        String message = "";
        String horamsg;
        int lastid = getSharedPreferences("SigaVan", Context.MODE_PRIVATE).getInt("lastidsrv"+van, 0);
        if(messages.length > 0) {
            for(String messagefull : messages) {
                String[] dados = messagefull.split("%");
                if(dados.length >= 3 && dados[2].contains(" ")) {
                    switch (Integer.valueOf(dados[1])) {
                        case 1:
                            message = "Aluno chegou à escola.";
                            break;
                        case 2:
                            message = "Aluno chegou em casa.";
                            break;
                        case 3:
                            message = "Por favor me ligue.";
                            break;
                        case 4:
                            message = "Aguardando aluno.";
                            break;
                    }
                    horamsg = dados[2].split(" ")[1];
                    lastid = Integer.valueOf(dados[0]);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.marker)
                            .setContentTitle("SigaVan - Nova Mensagem")
                            .setContentText(message+" - "+ horamsg);
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Posting again with an id that is already shown replaces that notification.
                    mNotifyMgr.notify(lastid, mBuilder.build());
                }
            }
            SharedPreferences prefs = getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastidsrv"+van, lastid);
            editor.apply();
        }
    }
}
