/*
 * Draws a 9-by-10 Chinese chess board on a Nokia full-screen canvas and plays a two-player game
 * through a web server by request and poll. Squares are single indices 0 to 89, with column =
 * index % 9 and row = index / 9; the cursor, the selection and the move strings from the server
 * all use them. Each paint redraws everything and, while needUpdate is set, polls the server for
 * the opponent's move. A move this side makes sets needUpdate again, and an opponent move that
 * does not end the game clears it. state is 0 while playing, 1 or 2 once a side has won, and 5 for
 * the server's busy status.
 */
package CynoTra;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the board view, cursor, selection and server session for one game; server requests are
 * made inline from paint and keyPressed.
 */
class ChessCanvas extends FullCanvas {

    private int screenHeight;
    private int screenWidth;
    /**
     * Pixel gap between board lines. The board starts half a cell from the top-left corner, and
     * the space right of column 8 holds the countdown, check mark and side image.
     */
    private int cellSize;
    private Image[] images;
    private int prevCursor;
    /**
     * Square index under the red box; 4 is column 4 of row 0.
     */
    private int cursor;
    /**
     * Toggled by each FIRE press: true after the first press of a pair, false after the second.
     */
    private boolean selected;
    /**
     * Source square kept between the two FIRE presses, or -1 when none is held.
     */
    private int selectedPos;
    /**
     * Set to 0 around blocking server requests and back to -1 afterwards; it is static, so every
     * instance shares it.
     */
    static int requestPending = -1;
    private ChessBoard board;
    private RemoteScoreFetcher server;
    private String gameId;
    private String userId;
    /**
     * True while this side waits for the opponent; paint then polls the server and the countdown
     * is shown.
     */
    private boolean needUpdate;
    /**
     * Set when the server says this client goes first; it then moves pieces coded below 10, and
     * the side image is drawn near the top.
     */
    private boolean flipped;
    private boolean isMajor;
    private MainForm mainForm;
    private int state;
    /**
     * Polls left without a "true" reply before the disconnect text shows.
     */
    private int countdown;

    /**
     * Sets up layout and images only; board, server and the ids stay null.
     */
    public ChessCanvas() {
        this.images = new Image[4];
        this.prevCursor = 4;
        this.cursor = 4;
        this.selected = false;
        this.selectedPos = -1;
        this.needUpdate = true;
        this.flipped = false;
        this.isMajor = false;
        this.mainForm = null;
        this.state = 0;
        this.countdown = 20;
        initLayout();
        // A failed load is only printed; the canvas is still built, with the unloaded entries left
        // null.
        try {
            loadImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        return this.state;
    }

    private void initLayout() {
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        // Uses the larger screen side less a 12-pixel margin over 9 cells: on a 176x208 screen,
        // (208 - 12) / 9 = 21.
        int maxDimension = (screenHeight > screenWidth)
                ? screenHeight
                : screenWidth;
        this.cellSize = (maxDimension - 12) / 9;
    }

    /**
     * Joins game gameId as userId and asks the server which side this client takes; ismajor is
     * sent as 1 or 0.
     */
    public ChessCanvas(MainForm mainForm, RemoteScoreFetcher server, String gameId, String userId, boolean joinAsMajor) {
        this.state = 0;
        this.images = new Image[4];
        this.prevCursor = 4;
        this.cursor = 4;
        this.selected = false;
        this.selectedPos = -1;
        this.needUpdate = true;
        this.flipped = false;
        this.isMajor = false;
        this.countdown = 20;
        requestPending = 0;
        this.mainForm = mainForm;
        initLayout();
        this.board = new ChessBoard();
        this.server = server;
        this.gameId = gameId;
        this.userId = userId;
        this.isMajor = joinAsMajor;
        // A reply of exactly "true" means this side moves first, so it takes the pieces below 10
        // and does not poll until it has moved. Any other reply leaves needUpdate set, so the
        // first paint starts polling.
        String response = server.fetchText(MainForm.baseUrl + "getchess?id=" + gameId + "&ismajor=" + (this.isMajor ? 1 : 0));
        if (response.equals("true")) {
            this.flipped = true;
            this.needUpdate = false;

        }

        try {
            loadImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both side flags, so flipped and isMajor are false afterwards, and puts the cursor on
     * 35 (column 8, row 3). countdown and selectedPos are left unchanged.
     */
    public void resetGame() {
        this.state = 0;
        this.needUpdate = true;
        this.selected = false;
        this.flipped = false;
        this.isMajor = false;
        this.board.resetBoard();
        this.cursor = 35;
    }

    /**
     * Index 0 is drawn in the river band, 1 is the piece sprite sheet, 2 the waiting picture and 3
     * the side marker beside the board.
     */
    private void loadImages() throws IOException {
        this.images[0] = Image.createImage("/icons/15.png");
        this.images[1] = Image.createImage("/icons/chess.png");
        this.images[2] = Image.createImage("/icons/wait.png");
        this.images[3] = Image.createImage("/icons/al6.png");
    }

    /**
     * Board, pieces and boxes are drawn first so the result and status messages land on top of
     * them.
     */
    protected void paint(Graphics g) {
        g.setColor(215, 210, 212);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBoard(g);
        drawPieces(g);
        drawSelectRect(g, 11, 12);
        drawCursorRect(g, 11, 12);
        // A finished game copies the winner into state and turns polling back on.
        if ((board.getGameResult() == 1) || (board.getGameResult() == 2)) {
            this.state = board.getGameResult();
            this.needUpdate = true;
        }
        if (this.needUpdate) {
            pollServer();
        }
        if ((this.state == 1)||(this.state == 2)) {
            drawResult(g);
        }
        // drawCountdown itself draws nothing unless state is 0 and needUpdate is set.
        if ((this.state != 1)||(this.state != 2)) {
            drawCountdown(g);
        }
        drawBusyMessage(g);
    }

    /**
     * The reply is split on '#': the first field is "true" when there is news, the field before
     * last holds the latest move as "user from to", and the last field is a status number.
     */
    private void pollServer() {
        String url = MainForm.baseUrl + "isdo?id=" + this.gameId + "&userid=" + this.userId;
        String[] parts = this.server.fetchAndSplit(url, '#');
        if (parts.length > 1) {
            if (parts[0].equals("true")) {
                this.countdown = 20;
                // Status 1, 2 or 5 goes into state instead of a move being read. Otherwise the
                // move is applied only when another user made it, so this side's own move, echoed
                // back, is not played twice.
                if (!(parts[parts.length - 1].equals("1") || parts[parts.length - 1].equals("2") || parts[parts.length - 1].equals("5"))) {
                    String[] moveParts = this.server.splitString(parts[parts.length - 2], ' ');
                    if ((moveParts.length > 2) && (!moveParts[0].equals(this.userId))) {
                        int fromPos = parsePosition(moveParts[1]);
                        int toPos = parsePosition(moveParts[2]);
                        // Example: "u2 64 46" moves from column 1 row 7 (64 % 9, 64 / 9) to column
                        // 1 row 5.
                        if ((fromPos >= 0) && (toPos >= 0)) {
                            this.board.tryMove(fromPos % 9, fromPos / 9, toPos % 9, toPos / 9);
                            // Polling stops once the opponent's move is in and has not ended the
                            // game, since it is now this side's turn.
                            if ((this.board.getGameResult() != 1) && (this.board.getGameResult() != 2)) {
                                this.needUpdate = false;
                            }
                        }
                    }
                } else {
                    this.state = Integer.parseInt(parts[parts.length - 1]);
                }
            } else if (this.countdown > 0) {
                // Each poll without "true" counts down from 20 and stops at 0, where drawCountdown
                // shows the disconnect text. A "true" reply resets it.
                this.countdown--;
            }
            // A client that is not the major side leaves for screen 4 and resets its game when the
            // status is 5.
            if ((!this.isMajor) && (Integer.parseInt(parts[parts.length - 1]) == 5)) {
                requestPending = 0;
                this.mainForm.showScreen(4);
                resetGame();
                requestPending = -1;
            }
        }
    }

    /**
     * Draws the wait picture centred over the span from x 0 to the last board column, the
     * remaining count right of column 8, and the disconnect text once the count reaches 0.
     */
    protected void drawCountdown(Graphics g) {

        int offsetX = this.cellSize / 2;
        int offsetY = this.cellSize / 2;
        if ((this.state == 0) && (this.needUpdate)) {
            g.drawImage(this.images[2], (offsetX + this.cellSize * 8 - this.images[2].getWidth()) / 2, (offsetY + this.cellSize * 9 - this.images[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFF0000);
            String cd = String.valueOf(this.countdown);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int h = f.getHeight();
            g.setColor(3812982);
            g.drawString(cd, this.cellSize / 2 + this.cellSize * 8, (getHeight() - h) / 2, Graphics.TOP | Graphics.LEFT);
            if (this.countdown == 0) {
                String s = "对方已经断线";
                int s_w = f.stringWidth(s);
                g.drawString(s, (screenWidth - s_w) / 2 - 4, (getHeight() - h) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * state 1 gives the black-wins text and any other non-zero state the red-wins text, in black
     * on a red box the size of the text, centred on screen.
     */
    protected void drawResult(Graphics g) {
        if (this.state != 0) {
            String result = (this.state == 1) ? "黑方胜" : "红方胜";
            g.setColor(0xFF0000);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int h = f.getHeight();
            int w = f.stringWidth(result);
            g.fillRect((screenWidth - w) / 2, (getHeight() - h) / 2, w, h);
            g.setColor(0);
            g.drawString(result, (screenWidth - w) / 2, (getHeight() - h) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws 10 horizontal and 9 vertical lines from the half-cell offset and the crossed diagonals
     * of both palaces over columns 3 to 5. It then paints over the band between rows 4 and 5 to
     * erase the vertical lines there and centres images[0] in it.
     */
    protected void drawBoard(Graphics g) {
        int offsetX = this.cellSize / 2;
        int offsetY = this.cellSize / 2;
        g.setColor(0);
        for (int row = 0; row < 10; row++) {
            g.drawLine(offsetX, offsetY + row * this.cellSize, offsetX + this.cellSize * 8, offsetY + row * this.cellSize);
        }
        for (int col = 0; col < 9; col++) {
            g.drawLine(offsetX + col * this.cellSize, offsetY, offsetX + col * this.cellSize, offsetY + this.cellSize * 9);
        }
        g.drawLine(offsetX + this.cellSize * 3, offsetY, offsetX + this.cellSize * 5, offsetY + this.cellSize * 2);
        g.drawLine(offsetX + this.cellSize * 3, offsetY + this.cellSize * 7, offsetX + this.cellSize * 5, offsetY + this.cellSize * 9);
        g.drawLine(offsetX + this.cellSize * 3, offsetY + this.cellSize * 2, offsetX + this.cellSize * 5, offsetY);
        g.drawLine(offsetX + this.cellSize * 3, offsetY + this.cellSize * 9, offsetX + this.cellSize * 5, offsetY + this.cellSize * 7);
        g.setColor(215, 210, 212);
        // With cellSize 21 the band covers x 11 to 176 and y 95 to 114, one pixel inside the lines
        // at y 94 and 115.
        g.fillRect(offsetX + 1, offsetY + this.cellSize * 4 + 1, 8 * this.cellSize - 2, this.cellSize - 1);
        g.drawImage(this.images[0], offsetX + (this.cellSize * 8 - this.images[0].getWidth()) / 2, offsetY + this.cellSize * 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Codes 1 to 7 map to sprite cells 0 to 6 and codes 11 to 17 to cells 7 to 13; any other
     * value, such as 0, draws nothing. The sprite's top-left sits 6 left and 5 up from its
     * intersection.
     */
    protected void drawPieces(Graphics g) {
        int offsetX = this.cellSize / 2;
        int offsetY = this.cellSize / 2;
        int[][] boardState = this.board.getBoard();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                switch (boardState[row][col]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        drawSprite(g, this.images[1], offsetX + this.cellSize * col - 6, offsetY + this.cellSize * row - 5, 11, 12, boardState[row][col] - 1);
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17: {
                        drawSprite(g, this.images[1], offsetX + this.cellSize * col - 6, offsetY + this.cellSize * row - 5, 11, 12, boardState[row][col] - 4);
                    }
                }
            }
        }
    }

    /**
     * Cuts cell index out of a sheet with img.getWidth() / spriteWidth cells per row; callers pass
     * 11 then 12, so cells are 12 wide and 11 high. Example: an 84-wide sheet has 7 per row, and
     * index 9 sits at (24, 11). Shifting the origin by that offset and clipping a cell-sized
     * rectangle leaves only that cell visible at (x, y). The origin and the full-screen clip are
     * then restored.
     */
    protected void drawSprite(Graphics g, Image img, int x, int y, int spriteHeight, int spriteWidth, int index) {
        int cols = img.getWidth() / spriteWidth;
        int offsetX = index % cols * spriteWidth;
        int offsetY = index / cols * spriteHeight;
        g.translate(-offsetX, -offsetY);
        g.setClip(x + offsetX, y + offsetY, spriteWidth, spriteHeight);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Each sprite call also redraws the check mark and the side marker, so both show whenever
        // at least one piece is drawn.
        if (this.board.isKingInCheck()) {
            g.setColor(0xFF0000);
            g.drawString("将", this.cellSize / 2 + this.cellSize * 9, this.cellSize / 2 + 2, Graphics.TOP | Graphics.LEFT);
        }
        // With cellSize 21 the marker sits at y 22 when flipped and at 10 + 94 + 10 = 114
        // otherwise.
        int y2 = this.cellSize / 2 + 2 + 10;
        if (!this.flipped) {
            y2 = this.cellSize / 2 + this.cellSize * 9 / 2 + 10;
        }
        g.drawImage(this.images[3], this.cellSize / 2 + this.cellSize * 9, y2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the square index, or -1 for text that is not a number or lies outside 0 to 89.
     */
    private static int parsePosition(String s) {
        try {
            int pos = Integer.parseInt(s);
            return ((pos >= 0) && (pos < 90)) ? pos : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Horizontal steps wrap between rows: right from 35 (column 8, row 3) gives 36, column 0 of
     * row 4. A step that would leave 0 to 89 is ignored and causes no repaint.
     */
    private void moveCursor(int dx, int dy) {

        int newCursor = this.cursor + dx + 9 * dy;
        if ((newCursor >= 0) && (newCursor < 90)) {
            this.prevCursor = this.cursor;
            this.cursor = newCursor;
            repaint();
        }
    }

    /**
     * Shown while status 5 is held and polling goes on, one text line above the screen centre.
     */
    protected void drawBusyMessage(Graphics g) {
        if ((this.state == 5) && (this.needUpdate)) {
            g.setColor(0xFF0000);
            String msg = "对方正在开新局!";
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int h = f.getHeight();
            int w = f.stringWidth(msg);
            g.setColor(3812982);
            g.drawString(msg, (screenWidth - w) / 2 - 4, (getHeight() - h) / 2 - h - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Magenta box around the held source square, with the same geometry as drawCursorRect.
     */
    protected void drawSelectRect(Graphics g, int cursorHeight, int cursorWidth) {
        int offsetX = this.cellSize / 2;
        int offsetY = this.cellSize / 2;
        if ((this.selectedPos >= 0) && (this.selected)) {
            int col = this.selectedPos % 9;
            int row = this.selectedPos / 9;
            g.setColor(0xFF00FF);
            // The box is 2 pixels larger than the sprite, centred on the intersection.
            g.drawRect(offsetX + col * this.cellSize - 1 - cursorWidth / 2, offsetY + row * this.cellSize - 1 - cursorHeight / 2, cursorWidth + 1, cursorHeight + 1);
        }
    }

    /**
     * With height 11 and width 12 the box runs from 7 left to 6 right and 6 up to 6 down of the
     * intersection, one pixel outside the sprite.
     */
    protected void drawCursorRect(Graphics g, int cursorHeight, int cursorWidth) {
        int offsetX = this.cellSize / 2;
        int offsetY = this.cellSize / 2;
        int col = this.cursor % 9;
        int row = this.cursor / 9;
        g.setColor(0xFF0000);
        g.drawRect(offsetX + col * this.cellSize - 1 - cursorWidth / 2, offsetY + row * this.cellSize - 1 - cursorHeight / 2, cursorWidth + 1, cursorHeight + 1);
    }

    /**
     * Outlines a whole cell measured from the screen corner, without the half-cell board offset.
     */
    protected void drawSelectedCell(Graphics g) {
        if ((this.selectedPos >= 0) && (this.selected)) {
            int col = this.selectedPos % 9;
            int row = this.selectedPos / 9;
            g.setColor(0xFF00FF);
            g.drawRect(col * this.cellSize + 1, row * this.cellSize + 1, this.cellSize - 2, this.cellSize - 2);
        }
    }

    /**
     * On the first press of a pair the cursor square becomes the source.
     */
    private void selectPiece() {
        if (this.selected) {
            this.selectedPos = this.cursor;
        }
    }

    /**
     * Runs after every FIRE. The first press of a pair only records the source; the second tries
     * to move from selectedPos to the cursor. The source must hold a piece of this side: above 10
     * normally, below 10 when flipped.
     */
    private void movePiece() {
        if (((!this.flipped) && (this.board.getPiece(this.selectedPos % 9, this.selectedPos / 9) > 10)) || ((this.flipped) && (this.board.getPiece(this.selectedPos % 9, this.selectedPos / 9) < 10))) {
            // A refused move keeps selectedPos, and the next FIRE picks a new source at the
            // cursor.
            if ((!this.selected) && (this.selectedPos >= 0) && (this.board.isValidMove(this.selectedPos % 9, this.selectedPos / 9, this.cursor % 9, this.cursor / 9))) {
                String url = MainForm.baseUrl + "dochess?userid=" + this.userId + "&prepos=" + this.selectedPos + "&newpos=" + this.cursor + "&id=" + this.gameId;
                // An accepted move comes back as "Do#...#user from to"; the move the server echoes
                // is applied, not the local one.
                String[] parts = this.server.fetchAndSplit(url, '#');
                if ((parts.length > 0) && (parts[0].equals("Do"))) {
                    String[] moveParts = this.server.splitString(parts[parts.length - 1], ' ');
                    if (moveParts.length > 2) {
                        int fromPos = parsePosition(moveParts[1]);
                        int toPos = parsePosition(moveParts[2]);
                        if ((fromPos >= 0) && (toPos >= 0)) {
                            this.board.tryMove(fromPos % 9, fromPos / 9, toPos % 9, toPos / 9);
                        }
                    }
                    // True for any state other than 1 or 2, so after moving this side resumes
                    // polling unless the game is over.
                    if ((this.state == 5) || ((this.state != 1) && (this.state != 2))) {
                        this.needUpdate = true;
                    }
                    this.selectedPos = -1;
                }
            }
        }
    }

    /**
     * Nokia's FullCanvas reports the left soft key as -6 and the right as -7. After a win, the
     * left key asks the server for a new game and returns to the piece list on "OK". The right key
     * opens the menu.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == -6) {
            if ((getState() == 1) || (getState() == 2)) {
                requestPending = 0;
                String response = this.server.fetchText(MainForm.baseUrl + "newgame?id=" + this.gameId + "&flag=1");
                if (response.equals("OK")) {
                    resetGame();
                    MainForm.showDisplay(MainForm.mainInstance.chessPieceList);
                }
                requestPending = -1;
            }
        } else if (keyCode == -7) {
            MainForm.showDisplay(MainForm.mainInstance.menuCanvas);
        }
        // The key is still mapped to a game action after the soft-key handling.
        switch (action) {
            case RIGHT:
                moveCursor(1, 0);
                break;
            case LEFT:
                moveCursor(-1, 0);
                break;
            case DOWN:
                moveCursor(0, 1);
                break;
            case UP:
                moveCursor(0, -1);
                break;
            case FIRE:
                this.selected = !this.selected;
                selectPiece();
                movePiece();
        }
        System.gc();
    }

}
