/*
 * Places a fourth point from a distance, a bond angle and a dihedral angle relative to three fixed
 * points. The test then measures the result back with dist, p123_theta and p1234_dih.
 */
package ncgc.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonMathTest {

    @Test
    void placesAFourthPointFromDistanceAngleAndDihedral() {
        // The vector from p[1] to p[0] runs along y and the vector from p[1] to p[2] runs along x,
        // so the angle at p[1] is 90 degrees; p[3] starts at zero and is filled in below.
        double[][] p = {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, new double[3]};
        assertEquals(Math.PI / 2, CommonMath.p123_theta(p, 0, 1, 2), 1e-9);
        double angle = Math.toRadians(110), chi = Math.toRadians(60);
        // Places p[3] 1.5 from p[2], at a 110-degree angle p[1]-p[2]-p[3], with a 60-degree
        // dihedral about the p[1]-p[2] axis; the angle is passed as its cosine and sine.
        CommonMath.p123_p4(p, 0, 1, 2, 3, 1.5, Math.cos(angle), Math.sin(angle), chi);
        assertEquals(1.5, CommonMath.dist(p[2][0], p[2][1], p[2][2], p[3][0], p[3][1], p[3][2]), 1e-9);
        assertEquals(angle, CommonMath.p123_theta(p, 1, 2, 3), 1e-9);
        assertEquals(chi, CommonMath.p1234_dih(p, 0, 1, 2, 3), 1e-9);
    }
}
