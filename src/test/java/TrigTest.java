import static org.junit.Assert.*;

import org.junit.Test;

public class TrigTest {

    @Test
    public void sinCosHitTheQuarterTurnsExactly() {
        int[] sin = {0, 4096, 0, -4096};
        for (int q = 0; q < 4; q++) {
            assertEquals("sin " + q * 1024, sin[q], Trig.sin(q * 1024));
            // cos(a) is sin(a + 1024), so the expected value is the next quarter's sine; & 3 wraps
            // index 4 back to 0.
            assertEquals("cos " + q * 1024, sin[(q + 1) & 3], Trig.cos(q * 1024));
        }
        // angles outside one turn (Racer's growing bounce phase, negative headings) wrap
        assertEquals(-4096, Trig.sin(-1024));
        // 4096 * 1000 is a whole number of turns, so this is cos 0.
        assertEquals(4096, Trig.cos(4096 * 1000));
    }

    @Test
    public void headingComesBackFromTheVelocityAtEveryAngle() {
        // RaceController.updateVelocity: v = speed * (sin h, cos h) / 4, then h = 1024 - atan2(vx, vz)
        for (int speed : new int[] {8, 400, 2500}) {
            for (int h = 0; h < 4096; h++) {
                int vx = speed * Trig.sin(h) / 4;
                int vz = speed * Trig.cos(h) / 4;
                // 1024 - atan2 can go below zero; & 4095 brings it back into one turn.
                assertEquals("speed " + speed + " heading " + h, h, (1024 - Trig.atan2(vx, vz)) & 4095);
            }
        }
        // a car at rest must not throw
        Trig.atan2(0, 0);
        // MenuScreen: camera at y -80, z -384 pitches down toward the origin by atan(80 / 384)
        assertEquals(134, (1024 - Trig.atan2(-80, -384) + 2048) & 4095);
    }

    @Test
    public void arctangentBeyondOneKeepsItsSign() {
        // atan2 keeps the ratio within 1; past it, atan(x) is +-pi/2 - atan(1/x), in half units
        FixedNumber arc = new FixedNumber();
        for (int x : new int[] {-5, -2, 2, 5}) {
            arc.setRaw(x << 16);
            short halfUnits = (short) arc.setArctangent(arc).scaleBy(85445659).getRaw();
            assertEquals("atan " + x, Math.atan(x) * 4096 / Math.PI, halfUnits, 2);
        }
    }

    @Test
    public void sqrtKeepsEverySpeedAndAddsSpeedsLikeVectors() {
        // updateVelocity with no slip takes sqrt(lapTime^2) >> 6 every frame: it must give the
        // speed back exactly or the car slows down on its own
        for (int speed = 0; speed <= 4000; speed++) {
            // The root carries 6 fraction bits, so >> 6 gives the whole part.
            assertEquals(speed, Trig.sqrt(speed * speed) >> 6);
        }
        // 2000^2 + 300^2 = 4,090,000, whose root is 2022.4.
        assertEquals(2022, Trig.sqrt(2000 * 2000 + 300 * 300) >> 6);
    }

    @Test
    public void randomNeverGoesNegative() {
        // Racer picks a weighted entry with random() % totalWeight
        for (int i = 0; i < 10000; i++) {
            assertTrue(Trig.random() >= 0);
        }
    }

    @Test
    public void lapScoreTurnsFramesIntoMilliseconds() {
        // 30 frames to the second: 83 * 30 = 2490 frames gives 83000 ms.
        assertEquals(1000, Trig.lapScore(30));
        assertEquals(83000, Trig.lapScore(83 * 30));
    }

    @Test
    public void dataReaderReadsAndSkipsRecordsInOrder() throws Exception {
        DataReader reader = new DataReader("image.dat");
        reader.skip();
        byte[] png = reader.readBytes();
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        reader.skipChunk();
        byte[] buf = new byte[5500];
        int length = reader.readChunk(buf);
        assertEquals('P', buf[1]);
        assertTrue(length > 8 && length < buf.length);
        // Four records are used above, so six more skips reach the tenth.
        for (int i = 4; i < 10; i++) {
            reader.skip();
        }
        try {
            reader.skip();
            fail("image.dat holds exactly 10 records");
        } catch (java.io.EOFException expected) {
        }
        reader.close();
    }
}
