import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextEntry {
    // Entered characters.
    private Vector chars;

    // Whether digit keys map directly to characters instead of cycling through a key's list
    private boolean directMode;

    // Maximum number of chars that can be entered
    private int maxLength;

    // Max approximation of a text's width given a "maxLength"
    private int width;

    // Toggled every "blinkInterval" milliseconds
    private boolean cursorVisible = false;

    // Timestamp in millis when we are allowed to commit the pending key press
    private long commitDeadline = 0;

    // Whether next key press (same/ different) would create a new slot or modify the current
    private boolean pending = false;

    // Milliseconds threshold to wait before committing the current selection
    private int commitTimeout = 2000;

    // Milliseconds threshold to wait for (blink interval) show/hide cursor event
    private int blinkInterval = 500;

    // Quick access to the last pressed key to anticipate new value events
    private int lastKey;

    // Index into the code list associated with a key 
    private byte cycleIndex = -1;

    // Mapping based on symbolic codes
    private static byte[][] keyMap = new byte[][]{
        {15},
        {16},
        {32, 33, 34, 17},
        {35, 36, 37, 18},
        {38, 39, 40, 19},
        {41, 42, 43, 20},
        {44, 45, 46, 21},
        {47, 48, 49, 50, 22},
        {51, 52, 53, 23},
        {54, 55, 56, 57, 24},
    };

    long blinkStart = -1;

    public final boolean isLocked() {
        return this.locked;
    }
    private boolean locked = false;

    public final void setLocked(boolean b) {
        this.locked = b;
        this.resetCommitTimer();
        this.cursorVisible = this.locked;
    }

    public TextEntry(byte[] defaultChars, boolean directMode, int maxLength, int blinkInterval, int commitTimeout) {
        this.setChars(defaultChars);
        this.directMode = directMode;
        this.maxLength = maxLength;
        this.blinkInterval = (blinkInterval > 0) ? blinkInterval : this.blinkInterval;
        this.commitTimeout = (commitTimeout > 0) ? commitTimeout : this.commitTimeout;
        this.width = 0;
        ScreenRenderer.selectFont((byte) 5);
        for (int i = 0; i < this.maxLength + 1; i++) {
            this.width += ScreenRenderer.charAdvance(54);
        }
    }

    public final void setChars(byte[] defaultChars) {
        int nChars = (defaultChars != null) ? defaultChars.length : 0;
        this.chars = new Vector();
        for (int i = 0; i < nChars; i++) {
            this.chars.addElement(new Byte(defaultChars[i]));
        }
    }

    public final void pressKey(int k) {
        if (k == '*' || k == -8) {
            if (this.chars.size() > 0) {
                this.chars.removeElementAt(this.chars.size() - 1);
                this.resetCommitTimer();
                this.lastKey = 0;
                this.cycleIndex = -1;
                this.pending = false;
            }
        } else if ((k >= '0') && (k <= '9')) {
            this.resetCommitTimer();
            this.cycleIndex++;

            boolean needsCommit = this.directMode || (k <= '1');
            boolean modifiesPending = !needsCommit && (k == this.lastKey);
            if (!modifiesPending) {
                this.pending = !needsCommit;
                this.cycleIndex = 0;
                if (this.chars.size() < this.maxLength) {
                    // New character.
                    this.chars.addElement(new Byte(mapKey(k)));
                } else {
                    // Modified last value.
                    this.chars.setElementAt(new Byte(mapKey(k)), this.chars.size() - 1);
                }
                this.lastKey = k;

            } else {
                // Modified last value.
                this.chars.setElementAt(new Byte(mapKey(k)), this.chars.size() - 1);
            }
        }
    }

    public final void updateBlink() {
        if (System.currentTimeMillis() >= commitDeadline && this.pending) {
            resetCommitTimer();
            this.lastKey = 0;
            this.cycleIndex = -1;
            this.pending = false;
        }

        if (this.blinkStart == -1) {
            this.blinkStart = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.blinkStart > this.blinkInterval) {
            this.cursorVisible = !this.cursorVisible;
            this.blinkStart = -1;
        }
    }

    public final byte[] getText() {

        int n = this.chars.size();
        byte[] buf = new byte[n];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = ((Byte) this.chars.elementAt(i)).byteValue();
        }
        return buf;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        // Translate the coordinates based on the given anchor.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.width >> 1;
        }

        final int H = ScreenRenderer.lineHeight + 2;

        // Clear background.
        g.setClip(0, 0, 176, 208);
        g.setColor(0xdeb64a);
        g.fillRect(x - 2, y - 5, this.width + 2, H + 2);
        g.setColor(0x785a2c);
        g.fillRect(x - 1, y - 4, this.width, H);

        // Copy text to an array
        byte[] track = new byte[this.chars.size()];
        for (int i = 0; i < track.length; i++) {
            track[i] = ((Byte) this.chars.elementAt(i)).byteValue();
        }

        // Cursor position right after the text.
        int cursorX = x + ScreenRenderer.measureWidth(track) + 1 /*spacing*/;
        if (this.cursorVisible) {
            // Draw the cursor.
            g.setColor(0xffffff);
            if ((this.pending || this.chars.size() == this.maxLength) && track.length > 0) {
                // Cover the last character.
                int w = ScreenRenderer.charAdvance(track[track.length - 1]) + 1;
                g.fillRect(cursorX - w, y - 3, w, H - 2);
            } else {
                g.fillRect(cursorX, y - 3, 1, H - 2);
            }
        }

        // Draw text.
        ScreenRenderer.drawText(g, track, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private byte mapKey(int k) {
        if (this.directMode) {
            // Keys to Chars.
            return (byte) (k - '!');
        }
        // Keys to codes.
        // Grab key-code associated with this digit key.
        byte[] codes = TextEntry.keyMap[k - '0'];
        // Grab the current selection.
        return codes[cycleIndex % codes.length];
    }

    private void resetCommitTimer() {
        this.commitDeadline = System.currentTimeMillis() + this.commitTimeout;
    }
}
