import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one score to the score server named by the JAD property Score-URL: a POST whose body is
 * "<score> <name>".
 */
final class ScoreSubmitter implements Runnable {
    private TitansOfTheTrack game;
    String playerName;
    int score;
    private String url;
    private String request;

    ScoreSubmitter(TitansOfTheTrack titans) {
        game = titans;
    }

    /**
     * Builds the request from playerName and score; call it before the thread starts.
     */
    void prepare() {
        // The URL and body are fixed here on the caller's thread, so run() sends exactly what
        // prepare built.
        url = game.getAppProperty("Score-URL");
        // Example: score 9500 and name Ann give "9500 Ann". A null name is appended as "null".
        request = (new StringBuffer()).append(score).append(" ").append(playerName).toString();
    }

    public void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.close();
            // Asking for the response code sends the request and waits for the answer. The code
            // itself is not checked.
            connection.getResponseCode();
        } catch (Exception exception) {
            // A failed submission is only printed and never retried.
            exception.printStackTrace();
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
            }
        }
    }
}
