/*
 * Keeps three high score tables of five ranked rows, each holding a name, a score and a level,
 * plus one maximum score per table. All of this is stored as a single record in an MIDP record
 * store. The constructor loads the record, and if the store is missing or the read fails, it
 * builds a default table. addScore inserts a row and remembers where it went; the name being
 * edited lives in currentName until saveCurrentName writes it into that slot and saves. load and
 * save must read and write the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HighScoreTable {
    private static final String STORE_NAME = "HighScores";
    private static final int FIRST_ROW = 0;
    private static final int RECORD_ID = 1;
    private static final int ROWS_PER_TABLE = 5;
    /**
     * One best score per table, widened from long by a plain int cast in updateMaxScore.
     */
    private int[] maxScores = new int[3];
    private String[][] names = new String[3][5];
    public int[][][] scores = new int[3][5][2];
    /**
     * Table and row of the last inserted score; saveCurrentName writes the edited name there.
     */
    private int currentTable;
    int currentRow;
    String currentName = "AAA";

    public HighScoreTable() {
        this.load();
    }

    public final void updateMaxScore(int table, long score) {
        // Keeps the larger of the stored and new value, so lower scores never replace a maximum.
        this.maxScores[table] = Math.max(this.maxScores[table], (int)score);
    }

    public final String getName(int table, int row) {
        return this.names[table][row];
    }

    public final int getLevel(int table, int row) {
        return this.scores[table][row][1];
    }

    public final void saveCurrentName() {
        this.names[this.currentTable][this.currentRow] = this.currentName;
        this.save();
    }

    public void addScore(int table, long score, int level) {
        int row;
        // Stops at the first row whose score is lower than the new one, so an equal score ranks
        // below existing entries. For example, with 2000, 1700, 1400, 1100 and 800, a new 1500
        // stops at row 2.
        for(row = 0; row < ROWS_PER_TABLE && this.scores[table][row][0] >= score; ++row) {
            ;
        }

        // A score no higher than all five rows leaves the table and the remembered slot unchanged.
        if (row >= ROWS_PER_TABLE) {
        } else {
            // shift lower entries down to make room for the new one
            for(int i = 4; i > row; --i) {
                this.names[table][i] = this.names[table][i - 1];
                this.scores[table][i][0] = this.scores[table][i - 1][0];
                this.scores[table][i][1] = this.scores[table][i - 1][1];
            }

            this.currentTable = table;
            this.currentRow = row;
            // The new row starts with the placeholder name, which the name entry screen then edits
            // through currentName.
            this.currentName = "AAA";
            this.names[table][row] = this.currentName;
            this.scores[table][row][0] = (int)score;
            this.scores[table][row][1] = level;
        }
    }

    private final void load() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore store = null;
        boolean recordExists = false;

        try {
            // Passing false means a missing store throws RecordStoreNotFoundException instead of
            // being created, which leads to the defaults below.
            store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = store.getRecord(RECORD_ID);
            bais = new ByteArrayInputStream(data, 0, data.length);
            dis = new DataInputStream(bais);

            // The record order is, per table, five rows of UTF name, int score and int level,
            // followed by the three maximums; save writes the same order.
            for(int table = 0; table < 3; ++table) {
                for(int row = 0; row < ROWS_PER_TABLE; ++row) {
                    this.names[table][row] = dis.readUTF();
                    this.scores[table][row][0] = dis.readInt();
                    this.scores[table][row][1] = dis.readInt();
                }
            }

            for(int index = 0; index < 3; ++index) {
                this.maxScores[index] = dis.readInt();
            }

            dis.close();
            recordExists = true;
        } catch (RecordStoreNotFoundException notFound) {
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }

        }

        // nothing stored yet: fill in the default table
        if (!recordExists) {
            // Defaults cover names and scores only. Scores follow 2000 - 300 * row + 20 * table
            // and levels follow 9 - row; for example, table 1 row 2 gets 2000 - 600 + 20 = 1420 at
            // level 7.
            for(int table = 0; table < 3; ++table) {
                for(int row = 0; row < ROWS_PER_TABLE; ++row) {
                    switch (row) {
                        case 0:
                            this.names[table][row] = "ABC";
                            break;
                        case 1:
                            this.names[table][row] = "CDN";
                            break;
                        case 2:
                            this.names[table][row] = "HTT";
                            break;
                        case 3:
                            this.names[table][row] = "DAB";
                            break;
                        case 4:
                            this.names[table][row] = "ACR";
                    }

                    this.scores[table][row][0] = 2000 - row * 300 + table * 20;
                    this.scores[table][row][1] = 9 - row;
                }
            }

        }
    }

    public final void save() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore rs = null;

        try {
            // Passing true creates the store if it does not exist.
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            for(int table = 0; table < 3; ++table) {
                for(int row = 0; row < ROWS_PER_TABLE; ++row) {
                    dos.writeUTF(this.names[table][row]);
                    dos.writeInt(this.scores[table][row][0]);
                    dos.writeInt(this.scores[table][row][1]);
                }
            }

            for(int i = 0; i < 3; ++i) {
                dos.writeInt(this.maxScores[i]);
            }

            dos.close();
            byte[] data = baos.toByteArray();
            // An existing record 1 is overwritten. Otherwise a new record is added, and in a new
            // store that first record gets id 1, which load reads.
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(RECORD_ID, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception closeError) {
                }
            }

            // a failed write discards the whole store
            try {
                // Deleting the store makes the next load fall back to the default table instead of
                // reading a half-written record.
                RecordStore.deleteRecordStore(STORE_NAME);
            } catch (Exception deleteError) {
            }

        }
    }
}
