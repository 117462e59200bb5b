/*
 * Unit tests of Utils' parsing, rounding and formatting helpers, including the fallback values for
 * empty or malformed text.
 */
package certa.netgate.tool;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest
	{
	@Test
	void parsing()
		{
		assertEquals(-1, Utils.StringToIntDef("-", -1));
		assertEquals(-1, Utils.StringToIntDef("", -1));
		assertEquals(42, Utils.StringToIntDef("42", -1));
		assertEquals(2.5, Utils.StringToDouble("2,5"));
		assertEquals(-2.5, Utils.StringToDouble(" -2.5 "));
		assertTrue(Double.isNaN(Utils.StringToDouble("")));
		assertTrue(Double.isNaN(Utils.StringToDouble("5d")));
		// Exponent notation fails StringToDouble's pattern, so it gives NaN although
		// Double.parseDouble would accept it.
		assertTrue(Double.isNaN(Utils.StringToDouble("1e3")));
		}

	@Test
	void roundingAndFormatting()
		{
		assertEquals(24, Utils.Round(2.35 * 10));
		assertEquals(2, Utils.Round(2.49));
		// -2.5 + 0.5 floors to -2, so halves round toward positive infinity.
		assertEquals(-2, Utils.Round(-2.5));
		assertEquals("3.00", Utils.FormatDouble(2.999, 2));
		assertEquals("7", Utils.FormatDouble(7, 0));
		}
	}
