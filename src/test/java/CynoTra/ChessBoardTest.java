package CynoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules, through ChessBoard's public methods; x is the column, y the row. */
public class ChessBoardTest {
	ChessBoard board = new ChessBoard();
	int[][] grid = board.getBoard();

	void clear() {
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 9; x++)
				grid[y][x] = 0;
	}

	@Test
	public void palace() {
		clear();
		grid[0][3] = 1;
		assertTrue(board.isValidMove(3, 0, 3, 1));
		assertFalse(board.isValidMove(3, 0, 2, 0)); // out of the palace
		assertFalse(board.isValidMove(3, 0, 4, 1)); // diagonal
		grid[7][4] = 11;
		assertTrue(board.isValidMove(4, 7, 4, 8));
		assertFalse(board.isValidMove(4, 7, 4, 6));
		grid[1][4] = 2;
		assertTrue(board.isValidMove(4, 1, 5, 2));
		assertFalse(board.isValidMove(4, 1, 4, 2)); // straight
		grid[1][4] = 0;
		grid[2][5] = 2;
		assertFalse(board.isValidMove(5, 2, 6, 3));
		grid[8][4] = 12;
		assertTrue(board.isValidMove(4, 8, 3, 9));
		grid[7][3] = 12;
		assertFalse(board.isValidMove(3, 7, 2, 6));
	}

	@Test
	public void facingGenerals() {
		clear();
		grid[0][4] = 1;
		grid[9][4] = 11;
		assertTrue(board.isValidMove(4, 0, 4, 9));
		assertTrue(board.isValidMove(4, 9, 4, 0));
		grid[5][4] = 7;
		assertFalse(board.isValidMove(4, 0, 4, 9));
		assertFalse(board.isValidMove(4, 9, 4, 0));
	}

	@Test
	public void horseLegAndElephantEye() {
		// 4 and 14 are horses, 3 and 13 elephants
		assertTrue(board.isValidMove(1, 0, 2, 2));
		assertFalse(board.isValidMove(1, 0, 1, 2));
		assertTrue(board.isValidMove(2, 0, 4, 2));
		assertFalse(board.isValidMove(2, 0, 3, 1));
		grid[1][1] = 7;
		grid[1][3] = 7;
		assertFalse(board.isValidMove(1, 0, 2, 2));
		assertFalse(board.isValidMove(2, 0, 4, 2));
		assertTrue(board.isValidMove(7, 9, 6, 7));
		grid[8][7] = 17;
		assertFalse(board.isValidMove(7, 9, 6, 7));
		grid[4][2] = 3; // elephants on the river banks stay on their own halves
		grid[5][6] = 13;
		assertFalse(board.isValidMove(2, 4, 0, 6));
		assertFalse(board.isValidMove(6, 5, 8, 3));
	}

	@Test
	public void rookAndCannonScreens() {
		assertTrue(board.isValidMove(0, 0, 0, 2));
		assertFalse(board.isValidMove(0, 0, 0, 4)); // past its own pawn
		assertFalse(board.isValidMove(0, 0, 1, 1));
		assertTrue(board.isValidMove(1, 2, 1, 9)); // over the black cannon onto the horse
		assertFalse(board.isValidMove(1, 2, 1, 7)); // a capture needs a screen
		assertTrue(board.isValidMove(1, 2, 1, 6));
		assertTrue(board.isValidMove(7, 2, 4, 2)); // leftwards
		assertFalse(board.isValidMove(7, 2, 1, 2));
		assertFalse(board.isValidMove(1, 7, 1, 1)); // onto an empty square over a piece
		grid[5][1] = 7;
		assertFalse(board.isValidMove(1, 2, 1, 9)); // two screens
		grid[4][8] = 15;
		grid[4][3] = 7;
		assertTrue(board.isValidMove(8, 4, 4, 4));
		assertFalse(board.isValidMove(8, 4, 2, 4));
	}

	@Test
	public void pawnsBeforeAndAfterTheRiver() {
		assertTrue(board.isValidMove(0, 3, 0, 4));
		assertFalse(board.isValidMove(0, 3, 1, 3)); // sideways before the river
		assertFalse(board.isValidMove(0, 3, 0, 2)); // backwards
		assertTrue(board.isValidMove(0, 6, 0, 5));
		assertFalse(board.isValidMove(0, 6, 1, 6));
		grid[5][1] = 7;
		grid[4][3] = 17;
		assertTrue(board.isValidMove(1, 5, 2, 5));
		assertTrue(board.isValidMove(1, 5, 1, 6));
		assertFalse(board.isValidMove(1, 5, 1, 4));
		assertTrue(board.isValidMove(3, 4, 2, 4));
		assertTrue(board.isValidMove(3, 4, 3, 3));
		assertFalse(board.isValidMove(3, 4, 3, 5));
	}

	@Test
	public void noCaptureOfOwnPiece() {
		// for each family 1..7, a move from (x1, y1) to (x2, y2) on the side of codes 1..7;
		// the other side's is the same with the rows mirrored
		int[][] moves = { { 4, 1, 4, 2 }, { 4, 1, 3, 2 }, { 4, 2, 6, 4 }, { 4, 4, 5, 6 }, { 4, 4, 4, 7 },
				{ 4, 4, 4, 7 }, { 4, 4, 4, 5 } };
		for (int side = 0; side <= 10; side += 10) {
			for (int family = 0; family < 7; family++) {
				int[] m = moves[family];
				int y1 = side == 0 ? m[1] : 9 - m[1], y2 = side == 0 ? m[3] : 9 - m[3];
				for (int target : new int[] { 5 + side, 15 - side }) {
					clear();
					grid[y1][m[0]] = family + 1 + side;
					grid[y2][m[2]] = target;
					if (family == 5)
						grid[side == 0 ? 5 : 4][4] = 7; // the cannon's screen
					assertEquals("piece " + (family + 1 + side) + " onto " + target, target != 5 + side,
							board.isValidMove(m[0], y1, m[2], y2));
				}
			}
		}
	}

	@Test
	public void checkAndResult() {
		assertFalse(board.isKingInCheck());
		assertEquals(0, board.getGameResult());
		board.tryMove(7, 2, 4, 2); // the red cannon lines up on the black general
		assertFalse(board.isKingInCheck()); // two pawns between
		grid[3][4] = 0;
		assertTrue(board.isKingInCheck());
		board.tryMove(4, 2, 4, 9);
		assertEquals(2, board.getGameResult());
		grid[0][4] = 0;
		assertEquals(0, board.getGameResult());
		grid[9][4] = 11;
		assertEquals(1, board.getGameResult());
	}
}
