/**
 * Two tests on x and y only: where two rays starting at aim points cross, and whether two
 * axis-aligned rectangles overlap, with touching edges counting as overlap.
 */
public final class Intersections
{
	public static final boolean lineIntersection(Vector3 aim1, Vector3 dir1, Vector3 aim2, Vector3 dir2, Vector3 out)
	{
		float a1 = aim1.x;
		float b1 = aim1.y;
		float a2 = a1 + dir1.x;
		float b2 = b1 + dir1.y;
		float c1 = aim2.x;
		float d1 = aim2.y;
		float c2 = c1 + dir2.x;
		float d2 = d1 + dir2.y;
		float denom;
		if(java.lang.Math.abs(denom = (d2 - d1) * (a2 - a1) - (c2 - c1) * (b2 - b1)) < 0.001f)
			return false;
		float u = ((c2 - c1) * (b1 - d1) - (d2 - d1) * (a1 - c1)) / denom;
		float v = ((a2 - a1) * (b1 - d1) - (b2 - b1) * (a1 - c1)) / denom;
		// out gets the ray parameters u and v, not the point; nearly parallel lines return false
		// before out is written, and a crossing behind either start returns false after.
		out.x = u;
		out.y = v;
		if(u < -0.001f || v < -0.001f)
            return false;
		return true;
	}

	public static final boolean rectOverlap(float minx1, float miny1, float maxx1, float maxy1, float minx2, float miny2, float maxx2, float maxy2){
		if(maxx1 < minx2)
			return false;
		if(minx1 > maxx2)
			return false;
		if(maxy1 < miny2)
			return false;
		if(miny1 > maxy2)
			return false;
		else
			return true;
	}
}
