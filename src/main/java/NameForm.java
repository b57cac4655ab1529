import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the name to submit the score under. OK keeps the text in playerName and hands over to
 * the menu canvas in state 18, which puts the name into slot 5, saves and submits the score.
 */
final class NameForm extends Form implements CommandListener {
    private TitansOfTheTrack game;
    private TextField nameField;
    String playerName;

    NameForm(TitansOfTheTrack titans) {
        super("Submit Score");
        game = titans;
        // Names are capped at 10 characters.
        nameField = new TextField("Your name", "", 10, TextField.ANY);
        append(nameField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        playerName = nameField.getString();
        // The state is set before the canvas is shown again, so its next paint handles state 18.
        TitansOfTheTrack.state = 18;
        game.display.setCurrent(game.canvas);
    }
}
