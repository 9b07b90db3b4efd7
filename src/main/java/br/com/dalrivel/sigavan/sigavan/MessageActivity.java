/*
 * Message dialog whose content depends on the saved role. For a driver (tipo_user 1), it fetches
 * the van's followers and shows one row per guardian with four buttons, and each button sends
 * coded message 1 to 4 to the server. For a subscribed guardian (tipo_user 2), it fetches messages
 * newer than the saved lastid and shows them as an inbox; a guardian who is not subscribed is sent
 * to the ad page instead. Network calls run synchronously on the calling thread. Their responses
 * are written to SharedPreferences ("followers" or "messages" plus the van) and then read back and
 * parsed, not returned directly.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

public class MessageActivity extends DialogFragment {

    /**
     * Hosting activity, used as the context for preferences, toasts, adapters and intents.
     */
    Context c;
    View rootView;
    String van;
    /**
     * Set to true when the stored uid is positive.
     */
    Boolean logado = false;
    Integer uid = -1;
    int tipo_user;
    /**
     * Guardian's "assinante" value; 0 means not subscribed.
     */
    int pagante;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_message, container, false);
        c = this.getActivity();
        getDialog().setTitle("Mensagens");
        SharedPreferences prefs = getActivity().getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        uid = prefs.getInt("uid", -1);
        tipo_user = prefs.getInt("tipo_user", -1);
        String messagesraw;
        String[] followers;
        String retornado;
        if (uid > 0) {
            logado = true;
        }
        if (1 == tipo_user) {
            van = prefs.getString("van", "-1");
            // getfollowers must run before the read below because it stores the server reply under
            // "followers". If the request fails, an earlier stored value is used.
            getfollowers();
            retornado = prefs.getString("followers", "");
            if (retornado != null && !retornado.isEmpty()) {
                followers = retornado.split(";");
                parseFollowers(followers);
            } else {
                Toast msgwarning = Toast.makeText(c, "Nenhum Responsável cadastrado para receber mensagens.", Toast.LENGTH_LONG);
                msgwarning.show();
            }
        }
        else if(2 == tipo_user) {
            // A missing "assinante" key counts as 0, so it leads to propaganda.
            pagante = prefs.getInt("assinante", 0);
            van = prefs.getString("van", "-1");
            if (pagante != 0) {
                // getmessages uses van, so van has to be read first; it stores its reply under
                // "messages" plus the van, which is read next.
                getmessages();
                messagesraw = prefs.getString("messages" + van, "");
                if (messagesraw != null && !messagesraw.isEmpty()) {
                    String[] messages = messagesraw.split(";");
                    parseMessages(messages);
                } else {
                    Toast msgwarning = Toast.makeText(c, "Nenhuma mensagem para exibir.", Toast.LENGTH_LONG);
                    msgwarning.show();
                }
            } else {
                propaganda();
            }
        }
        return rootView;
    }
    public void propaganda() {
        Intent intent = new Intent(c, Login.class);
        // Opens the ad page through Login, the same way the account pages are opened.
        String url = MainActivity.servidor(c) + "/sigavan/wordpress/propaganda";
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Expects entries in the form "id~name". For example, "12~Ana;x;7~Rui" yields two rows: 12 Ana
     * and 7 Rui, and "x" is skipped because it has no "~".
     */
    protected void parseFollowers(String[] followers){
        MessageItem[] data = new MessageItem[followers.length];
        int total = 0;
        ListView listaMensagens;
        if(followers.length > 0) {
            for(int i = 0; i < followers.length; i++) {
                String[] dados = followers[i].split("~");
                int id = 0;
                String nome = "";
                if(dados.length > 1) {
                    if(dados[0] != null) {
                        // The part before "~" must be an integer, because Integer.valueOf throws
                        // otherwise.
                        id = Integer.valueOf(dados[0]);
                    }
                    if(dados[1] != null) {
                        nome = dados[1];
                    }
                    data[total++] = new MessageItem(id, nome);
                }
            }
            listaMensagens = (ListView) rootView.findViewById(R.id.messages);
            // Arrays.copyOf trims the array to the total kept entries, so skipped entries leave no
            // null rows.
            MessagesAdapter adapter = new MessagesAdapter(c, R.layout.message_list_send, Arrays.copyOf(data, total));
            listaMensagens.setAdapter(adapter);
        }
    }

    /**
     * msg is the code 1 to 4 chosen by the clicked button, and uid is the guardian id taken from
     * that button's view id. The request is a GET with modo=salvar, and success is judged only by
     * HTTP status 200.
     */
    protected void sendmessage(Integer msg, Integer uid) throws ProtocolException {
        // StrictMode permitAll lets the blocking HTTP call below run on the calling thread, which
        // here is the UI thread from a click.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        String params = "&van="+van+"&resp="+uid+"&lastid=";
        String endereco = MainActivity.servidor(c) + "/sigavan/wordpress/msg/?modo=salvar&msg="+msg+params;
        android.os.StrictMode.setThreadPolicy(policy);

        try {
            URL obj = new URL(endereco);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.connect();
            if (con.getResponseCode() == 200) {
                Toast msgok = Toast.makeText(c, "Mensagem Enviada.", Toast.LENGTH_SHORT);
                msgok.show();
            }
            else{
                Toast msgfail = Toast.makeText(c, "Mesagem não enviada. Verificar Conexão.", Toast.LENGTH_SHORT);
                msgfail.show();
            }
            con.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            Toast msgfail = Toast.makeText(c, "Mesagem não enviada. Verificar Conexão.", Toast.LENGTH_SHORT);
            msgfail.show();
        }
    }

    /**
     * Each entry has the form "id%code%date time". For "9%2%A B", the item gets code 2 and
     * datetime "A B", and lastid becomes 9. Entries with fewer than three parts, or whose third
     * part has no space, are skipped.
     */
    protected void parseMessages(String[] messages){
        String datetime = "";
        int msg = 0;
        ListView listaMensagens;
        // Starts from the saved position, so a reply with no valid entries writes the old value
        // back unchanged.
        Integer lastid = getActivity().getSharedPreferences("SigaVan", Context.MODE_PRIVATE).getInt("lastid"+van, 0);
        InboxItem[] data = new InboxItem[messages.length];
        int total = 0;
        if(messages.length > 0) {
            for(int i = 0; i < messages.length; i++) {
                String[] dados = messages[i].split("%");
                if(dados.length > 2 && dados[2].contains(" ")) {
                    if(dados[2] != null) {
                        datetime = dados[2];
                    }
                    if(dados[1] != null) {
                        msg = Integer.valueOf(dados[1]);
                    }
                    data[total++] = new InboxItem(msg, datetime);
                    // Ends as the id of the last valid entry. Saved under "lastid" plus the van,
                    // it becomes the lastid that getmessages sends, so the server returns only
                    // newer messages.
                    lastid = Integer.valueOf(dados[0]);
                }
            }
            SharedPreferences prefs = getActivity().getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastid"+van, lastid);
            editor.apply();
        }
        // The adapter is set even when no entry was valid, and an empty inbox is shown in that
        // case.
        listaMensagens = (ListView) rootView.findViewById(R.id.messages);
        InboxAdapter adapter = new InboxAdapter(c, R.layout.message_list_inbox, Arrays.copyOf(data, total));
        listaMensagens.setAdapter(adapter);
    }

    /**
     * Asks the server for the van's followers. Each line read overwrites "followers", so only the
     * last line of the reply is kept.
     */
    protected void getfollowers() {
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        String inputLine;
        SharedPreferences prefs = c.getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        String params = "&van="+van+"&uid=";
        String endereco = MainActivity.servidor(c) + "/sigavan/wordpress/follow/?modo=buscar"+params;
        try {
            URL obj = new URL(endereco);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            SharedPreferences.Editor editor;
            while ((inputLine = in.readLine()) != null) {
                editor = prefs.edit();
                editor.putString("followers", inputLine);
                editor.apply();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests messages newer than "lastid" plus the van for this guardian (resp=uid). Each reply
     * line overwrites "messages" plus the van, so parseMessages sees only the last line.
     */
    protected void getmessages() {
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        String inputLine;
        int lastid;
        SharedPreferences prefs = c.getSharedPreferences("SigaVan", Context.MODE_PRIVATE);
        lastid = prefs.getInt("lastid"+van, 0);
        String params = "&van="+van+"&resp="+uid+"&lastid="+lastid;
        String endereco = MainActivity.servidor(c) + "/sigavan/wordpress/msg/?modo=buscarnovo&msg="+params;
        android.os.StrictMode.setThreadPolicy(policy);

        try {
            URL obj = new URL(endereco);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            SharedPreferences.Editor editor;
            while ((inputLine = in.readLine()) != null) {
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
     * One follower row: the guardian id that is sent as resp, and the name shown.
     */
    public class MessageItem {
        public MessageItem(int uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        public int uid;
        public String name;
    }

    /**
     * One inbox row: the message code (1 to 4) and its "date time" text.
     */
    public class InboxItem {
        public InboxItem(int msg, String datetime) {
            this.msg = msg;
            this.datetime = datetime;
        }

        public int msg;
        public String datetime;
    }

    public class MessagesAdapter extends ArrayAdapter<MessageItem> {
        private final Context context;
        private final int layoutResourceId;
        private MessageItem data[] = null;

        public MessagesAdapter(Context context, int layoutResourceId, MessageItem[] data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        /**
         * Inflates a new row for each call. Each of the four buttons gets the follower id as its
         * view id and an action tag, and both are read back by clicks.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
            TextView textView = (TextView) v.findViewById(R.id.nome_aluno_msg);
            Button b1 = (Button) v.findViewById(R.id.b1);
            Button b2 = (Button) v.findViewById(R.id.b2);
            Button b3 = (Button) v.findViewById(R.id.b3);
            Button b4 = (Button) v.findViewById(R.id.b4);

            MessageItem choice = data[position];

            b1.setId(choice.uid);
            b1.setTag("escola");
            b1.setOnClickListener(clicks);

            b2.setId(choice.uid);
            b2.setTag("casa");
            b2.setOnClickListener(clicks);

            b3.setId(choice.uid);
            b3.setTag("ligue");
            b3.setOnClickListener(clicks);

            b4.setId(choice.uid);
            b4.setTag("aguardo");
            b4.setOnClickListener(clicks);

            textView.setText(choice.name);

            return v;
        }
    }

    public class InboxAdapter extends ArrayAdapter<InboxItem> {
        private final Context context;
        private final int layoutResourceId;
        private InboxItem data[] = null;

        public InboxAdapter(Context context, int layoutResourceId, InboxItem[] data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
            InboxItem choice = data[position];
            TextView textView = (TextView) v.findViewById(R.id.msg);
            Integer msgid = choice.msg;
            String datetime = choice.datetime;
            // Codes 1 to 4 map to fixed texts, and any other positive code shows an empty text.
            // The date part must have three "-" pieces: "Y-M-D T" is shown as "D/M/Y : text às T".
            if(msgid > 0) {
                String texto = "";
                if(msgid == 1) texto = "Aluno chegou à escola.";
                else if(msgid == 2) texto = "Aluno chegou em casa.";
                else if(msgid == 3) texto = "Por favor me ligue.";
                else if(msgid == 4) texto = "Aguardando aluno.";
                String[] time = datetime.split(" ");
                String[] dia = time[0].split("-");
                textView.setText(dia[2]+"/"+dia[1]+"/"+dia[0]+" : "+texto+" às " + time[1]);
            }
            else{
                textView.setText("Nenhuma Mensagem");
            }

            return v;
        }
    }

    /**
     * Maps each button tag to the message code it sends: escola 1, casa 2, ligue 3, aguardo 4.
     * These are the same codes that InboxAdapter and MessageService turn back into text.
     */
    View.OnClickListener clicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer resp = v.getId();
            String tag = (String) v.getTag();
            try {
                switch (tag) {
                    case "escola":
                        sendmessage(1, resp);
                        break;
                    case "casa":
                        sendmessage(2, resp);
                        break;
                    case "ligue":
                        sendmessage(3, resp);
                        break;
                    case "aguardo":
                        sendmessage(4, resp);
                        break;
                    }
            } catch (ProtocolException e) {
                    e.printStackTrace();
                }
        }
    };
}
