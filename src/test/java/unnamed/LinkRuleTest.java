package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Board's link rule: two equal tiles join by a path of at most two turns through empty cells, the
 * ring around the board, golden eggs and money bags.
 */
public class LinkRuleTest {

	/**
	 * A 4x4 board from four rows of text: '.' empty, a digit a tile, 'X' a tile of its own, 'E' a
	 * golden egg (-5), 'B' a money bag (-4), 'i' an item (-1).
	 */
	private static Board board(String... rows) {
		Board b = new Board(4, 4);
		int blocker = 20;
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				char c = rows[y].charAt(x);
				int v = c == '.' ? 0 : c == 'X' ? blocker++ : c == 'E' ? -5 : c == 'B' ? -4 : c == 'i' ? -1 : c - '0';
				b.cells[x + 1][y + 1] = v;
			}
		}
		return b;
	}

	@Test
	public void straightPathsCrossEmptyCellsEggsAndBags() {
		assertEquals(0, board("1..1", "XXXX", "XXXX", "XXXX").findPath(1, 1, 4, 1));
		assertEquals(0, board("X1XX", "X1XX", "XXXX", "XXXX").findPath(2, 1, 2, 2));
		assertEquals(0, board("XXXX", "1EB1", "XXXX", "XXXX").findPath(1, 2, 4, 2));
		assertEquals("item pairs link too", 0, board("i..i", "XXXX", "XXXX", "XXXX").findPath(1, 1, 4, 1));
	}

	@Test
	public void oneTurnPathGivesItsCorner() {
		Board b = board("1..X", "XX.X", "XX1X", "XXXX");
		assertEquals(1 | 3 << 2 | 1 << 12, b.findPath(1, 1, 3, 3));
		assertEquals(1 | 3 << 2 | 1 << 12, b.findPath(3, 3, 1, 1));
	}

	@Test
	public void twoTurnPathsRunThroughTheRingOrTheShortestLeg() {
		// Through the ring's column 0 (a vertical leg at x 0).
		assertEquals(2 | 0 << 2, board("1XXX", "XXXX", "1XXX", "XXXX").findPath(1, 1, 1, 3));
		// Row 1 and the ring's row 0 both join them; row 1 is shorter (a horizontal leg at y 1).
		assertEquals(3 | 1 << 2, board("....", "1XX1", "XXXX", "XXXX").findPath(1, 2, 4, 2));
		// Through the ring's column 5 on the right.
		assertEquals(2 | 5 << 2, board("XXX1", "XXXX", "XXXX", "XXX1").findPath(4, 1, 4, 4));
	}

	@Test
	public void refusedPaths() {
		assertEquals("different tiles", -1, board("12..", "XXXX", "XXXX", "XXXX").findPath(1, 1, 2, 1));
		assertEquals("the same cell", -1, board("1..1", "XXXX", "XXXX", "XXXX").findPath(1, 1, 1, 1));
		assertEquals("an empty cell", -1, board("1...", "XXXX", "XXXX", "XXXX").findPath(2, 1, 3, 1));
		assertEquals("boxed in", -1, board("XXXX", "X1X1", "XXXX", "XXXX").findPath(2, 2, 4, 2));
		assertEquals("three turns", -1, board("1X..", "XX..", "..XX", "..X1").findPath(1, 1, 4, 4));
		assertEquals("eggs are not linked", -1, board("E..E", "XXXX", "XXXX", "XXXX").findPath(1, 1, 4, 1));
		assertEquals("nor bags", -1, board("BB..", "XXXX", "XXXX", "XXXX").findPath(1, 1, 2, 1));
	}

	@Test
	public void hintFindsALinkablePairOrClears() {
		Board b = board("XXXX", "X2X1", "XXX1", "2XXX");
		assertEquals(0, b.findHint());
		assertEquals(4, Board.hintX1);
		assertEquals(2, Board.hintY1);
		assertEquals(4, Board.hintX2);
		assertEquals(3, Board.hintY2);
		b = board("XXXX", "X2X2", "XXXX", "XXXX");
		assertEquals(-1, b.findHint());
		assertEquals(-1, Board.hintX1);
		assertEquals(-1, Board.hintY2);
	}
}
