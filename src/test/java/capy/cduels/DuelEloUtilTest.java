/* Rules: Elo expected score and K factor, and the clamps on the inputs. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import capy.cduels.util.DuelEloUtil;
import capy.cduels.util.DuelEloUtil.EloResult;
import org.junit.jupiter.api.Test;

class DuelEloUtilTest {
    @Test
    void expectedScoreFavoursTheHigherRatingAndKScalesTheChange() {
        assertEquals(new EloResult(1016, 984, 16, -16), DuelEloUtil.calculate(1000, 1000, 32));
        // Favourite wins: expected 0.76, so it gains round(32 * 0.24) = 8.
        assertEquals(new EloResult(1208, 992, 8, -8), DuelEloUtil.calculate(1200, 1000, 32));
        // Upset: the underdog gains round(32 * 0.76) = 24.
        assertEquals(new EloResult(1024, 1176, 24, -24), DuelEloUtil.calculate(1000, 1200, 32));
        assertEquals(new EloResult(1032, 968, 32, -32), DuelEloUtil.calculate(1000, 1000, 64));
    }

    @Test
    void negativeRatingsCountAsZeroAndKIsAtLeastOne() {
        // -50 is treated as 0, and K 0 as 1: +round(0.5) = 1, round(-0.5) = 0.
        assertEquals(new EloResult(1, 0, 1, 0), DuelEloUtil.calculate(-50, 0, 0));
        // The new ratings themselves are not clamped.
        assertEquals(-16, DuelEloUtil.calculate(0, 0, 32).loserRating());
    }
}
