/*
 * A form that shows the score just reached, takes a name of up to five characters and, on the OK
 * command, merges the score into a five-entry table kept in a record store, then returns to the
 * game canvas in scenario 4. The table lives in names and scores, is reloaded from record 1 before
 * each check or save, and is stored as five UTF name and int score pairs, highest first.
 */
package unnamed;

import candy.CandyMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreForm extends Form implements CommandListener
{

    public HighScoreForm(String title, CandyMidlet candyApp)
    {
        super(title);
        store = null;
        storeName = "record";
        names = new String[5];
        scores = new int[5];
        defaultName = new String("");
        midlet = candyApp;
        scoreItem = new StringItem("\u672C\u6B21\u5206\u6570", "0\u5206");
        // Input is limited to 5 characters.
        nameField = new TextField("\u8F93\u5165\u59D3\u540D", defaultName, 5, TextField.ANY);
        append(scoreItem);
        append(nameField);
        okCommand = new Command("\u786E\u5B9A", Command.OK, 0);
        addCommand(okCommand);
        setCommandListener(this);
    }

    /**
     * The value is kept for saveScore and shown with a fixed suffix.
     */
    public final void setScore(int i)
    {
        score = i;
        scoreItem.setText((new StringBuffer()).append(i).append("\u5206").toString());
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            System.out.println("okCommand down");
            playerName = nameField.getString();
            System.out.println((new StringBuffer()).append("okCommand name=").append(playerName).toString());
            if(playerName == null)
                playerName = defaultName;
            saveScore();
            // The scenario is switched to 4 before the canvas is shown again, so the canvas
            // already holds that scenario when it returns.
            midlet.gameScreen.gotoScenario(4);
            midlet.showGameScreen();
            return;
        }
    }

    /**
     * With an empty store the table is filled in memory with a default name and zero scores, and
     * nothing is written until saveScore. Any exception, such as a short record, is swallowed,
     * leaving the arrays as far as they were read.
     */
    public final void loadScores()
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            if(store.getNumRecords() <= 0)
            {
                for(int i = 0; i < 5; i++)
                {
                    names[i] = "玩家";
                    scores[i] = 0;
                }

                store.closeRecordStore();
                return;
            }
            byte record[] = store.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            for(int j = 0; j < 5; j++)
            {
                names[j] = datainputstream.readUTF();
                scores[j] = datainputstream.readInt();
            }

            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    // Inserts the current score into the top five table and stores it
    private void saveScore()
    {
        try
        {
            loadScores();
            // Finds the first slot with a strictly lower score, so ties keep the older entry
            // above, and a score not above the lowest is dropped. Example: table 90, 70, 50, 30,
            // 10 and score 60 gives j = 2; 50 and 30 move to slots 3 and 4 and 10 falls off.
            int j = -1;
            for(int i = 0; i < 5; i++)
            {
                if(score > scores[i])
                {
                    j = i;
                    break;
                }
            }

            if(j == -1)
                return;
            for(int k = 4; k > j; k--)
            {
                scores[k] = scores[k - 1];
                names[k] = names[k - 1];
            }

            scores[j] = score;
            names[j] = playerName;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int l = 0; l < 5; l++)
            {
                dataoutputstream.writeUTF(names[l]);
                dataoutputstream.writeInt(scores[l]);
            }

            dataoutputstream.close();
            byte bytes[] = bytearrayoutputstream.toByteArray();
            // Record 1 is overwritten when the store has any record; otherwise addRecord creates
            // it, being the first record of the store.
            store = RecordStore.openRecordStore(storeName, true);
            if(store.getNumRecords() > 0)
                store.setRecord(1, bytes, 0, bytes.length);
            else
                store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * True when the score beats at least one stored score, the same test saveScore uses to place
     * it; it also reloads the table.
     */
    public final boolean qualifiesForHighScore(int i)
    {
        loadScores();
        for(int j = 0; j < 5; j++)
            if(i > scores[j])
                return true;

        return false;
    }

    private CandyMidlet midlet;
    private int score;
    public RecordStore store;
    public String storeName;
    public String names[];
    public int scores[];
    private String defaultName;
    private String playerName;
    private Command okCommand;
    private StringItem scoreItem;
    private TextField nameField;
}
