/*
 * Keeps player progress and settings in static fields and stores them in the record store, one
 * store per kind of data: the nick in "nick" and the progress in "Game". saveGame writes the
 * progress fields as a fixed sequence of typed values, and loadGame reads them back in the same
 * order, so both must change together. If the saved record cannot be read in full, or shows the
 * final level as finished, loadGame falls back to resetGame, which clears the progress and saves
 * it. soundOn, musicOn and the nick are not part of the "Game" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class GameData {
	// Current user data.
	public static int nickLength = 0;
	/**
	 * Fixed eight-byte buffer; only the first nickLength bytes hold the nick.
	 */
	public static byte[] nick = {0, 0, 0, 0, 0, 0, 0, 0};

    // Current game data; loaded from RMS when the app launches.
    public static byte level = 0;
    public static byte rank = 0;

	public static boolean firstVersus = true;

    public static short coins = 0;
    public static int score = 0, hintMask = 0;
    public static byte storiesSeen = 0, specials = 0;
    public static byte tutorialState = -1;
    public static boolean canContinue = false;
	public static boolean finished = false; /* Whether the last level was reached */
	public static boolean soundOn = true, hintsOn = true;
	public static boolean musicOn = true;

	public static byte[] getNick() {
		// Returns a new array of exactly nickLength bytes, leaving out the unused tail of the
		// buffer.
		byte[] nickCopy = new byte[GameData.nickLength];
		System.arraycopy(GameData.nick, 0, nickCopy, 0, GameData.nickLength);
		return nickCopy;
	}

	public static void loadNick() {
		byte[] data = readRecord("nick");

	    if (data != null) {
				// The stored record's length becomes the nick length.
				System.arraycopy(data, 0, nick, 0, data.length);
				nickLength = data.length;
	    }
	}

	public static void setNick(byte[] newNick, int length) {
	    System.arraycopy(newNick, 0, nick, 0, length);
		nickLength = length;
		// Stores only the trimmed copy, so the record's length gives back nickLength in loadNick.
		writeRecord("nick", GameData.getNick());
	}

    public static void saveGame() {
        DataOutputStream daus = null;
        ByteArrayOutputStream baus = null;
        try {
            baus = new ByteArrayOutputStream();
            daus = new DataOutputStream(baus);

            // Record layout in order: level byte, finished flag, rank byte, firstVersus flag,
            // coins short, score int, hintMask int, storiesSeen, specials and tutorialState bytes,
            // then the canContinue and hintsOn flags, 19 bytes in all.
            daus.writeByte(level);
	        daus.writeBoolean(GameData.finished);
            daus.writeByte(rank);
            daus.writeBoolean(firstVersus);
            daus.writeShort(coins);
            daus.writeInt(score);
            daus.writeInt(hintMask);
            daus.writeByte(storiesSeen);
            daus.writeByte(specials);
            daus.writeByte(tutorialState);
            daus.writeBoolean(canContinue);
            daus.writeBoolean(hintsOn);

            writeRecord("Game", baus.toByteArray());
        } catch (Exception ex) {
	        ex.printStackTrace();
        }

        try {
            baus.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
	        daus.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public static void resetGame() {
		// Clears every progress field and sets hintsOn back to true; the nick, soundOn and musicOn
		// keep their values.
		GameData.finished = false;

		// Reset game: no levels solved at all.
		level = 0;
		rank = 0;
		firstVersus = true;
		coins = 0;
		score = 0;
		hintMask = 0;
		storiesSeen = 0;
		specials = 0;
		tutorialState = -1;
		canContinue = false;
		hintsOn = true;

		// Save the reset data.
		GameData.saveGame();
	}

    public static void loadGame() {
        DataInputStream daus = null;
        ByteArrayInputStream baus = null;

        try {
            // A missing "Game" store gives null and leaves the current field values as they are.
            byte[] data = readRecord("Game");

            // Deserialize the game data.
            if (data != null) {
                baus = new ByteArrayInputStream(data);
                daus = new DataInputStream(baus);
                try {
                    level = daus.readByte();
	                finished = daus.readBoolean();
	                // A save with level 42 and finished set is replaced by a new game instead of
	                // being read further.
	                if (level == 42 && finished) {
		                resetGame();
	                } else {
		                rank = daus.readByte();
		                firstVersus = daus.readBoolean();
		                coins = daus.readShort();
		                score = daus.readInt();
		                hintMask = daus.readInt();
		                storiesSeen = daus.readByte();
		                specials = daus.readByte();
		                tutorialState = daus.readByte();
		                canContinue = daus.readBoolean();
		                hintsOn = daus.readBoolean();
	                }
                } catch (Exception ex) {
	                ex.printStackTrace();
                    // Re-throw it.
                    throw new EOFException();
                }
            }
        } catch (EOFException ex) {
            resetGame();
	        ex.printStackTrace();
        } catch (Exception ex) {
	        ex.printStackTrace();
        }

        // Close the streams.
        try {
            if (baus != null) baus.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (daus != null) daus.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* RMS */

    public static byte[] readRecord(String file) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // Opens without creating, so a store that was never written throws and the method
            // returns null.
            store = RecordStore.openRecordStore(file, false);
            // Each store keeps its data in record 1.
            data = store.getRecord(1);
        } catch (Exception ex) {
        }

        try {
            // If opening failed, store is still null and the exception from this call is swallowed
            // like the others.
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        return data;
    }

    public static void writeRecord(String file, byte[] data) {
        RecordStore store = null;
        try {
	        // Null data deletes the whole store instead of writing an empty record.
	        if (data != null) {
		    	store = RecordStore.openRecordStore(file, true);
		        try {
		            store.setRecord(1, data, 0, data.length);
		        } catch (InvalidRecordIDException ex) {
		            // setRecord throws InvalidRecordIDException on a new store; the first record
		            // added to a store gets ID 1, which later reads and writes expect.
		            store.addRecord(data, 0, data.length);
		        }
	        } else {
                RecordStore.deleteRecordStore(file);
	        }
        } catch (Exception ex) {
        }

	    try {
            // On the delete path store stays null, so this close throws and the exception is
            // ignored.
            store.closeRecordStore();
	    } catch (Exception ex) {
	    }
    }

}
