/*
 * Pins GameUtils.fastAtan to fixed values within 0.001, including its odd symmetry and an exact 0
 * at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameUtilsTest {
    @Test
    public void fastAtanMatchesItsStatedFigures() {
        assertEquals(1.104f, GameUtils.fastAtan(2f), 0.001f);
        assertEquals(-1.104f, GameUtils.fastAtan(-2f), 0.001f);
        assertEquals(0.781f, GameUtils.fastAtan(1f), 0.001f);
        assertEquals(0f, GameUtils.fastAtan(0f), 0f);
    }
}
