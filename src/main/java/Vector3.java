/**
 * Mutable 3D float vector whose operations mostly write their result into this from the arguments;
 * cross, rotate, transformPoint and perpendicular compute into locals first, so this may also be
 * one of their inputs. Methods ending in XY ignore z.
 */
public final class Vector3
{
	public static final Vector3 ZERO = new Vector3(0.0f, 0.0f, 0.0f);
	public static final Vector3 UNIT_X = new Vector3(1.0f,0.0f,0.0f);
	public static final Vector3 UNIT_Y = new Vector3(0.0f,1.0f,0.0f);
	public static final Vector3 UNIT_Z = new Vector3(0.0f,0.0f,1.0f);
	public static final Vector3 NEG_X = new Vector3(-1.0f,0.0f,0.0f);
	public static final Vector3 NEG_Y = new Vector3(0.0f,-1.0f,0.0f);
	public float x,y,z;
	
	public Vector3(){}
	
	public Vector3(float x0, float y0, float z0)
	{
		x = x0; y = y0; z = z0;
	}
	
	public final String toString()
	{
		return "(" + x + "f, " + y + "f, " + z + "f)";
	}
	
	public final int hashCode()
	{
		return Float.floatToIntBits(x) ^ Float.floatToIntBits(y) ^ Float.floatToIntBits(z);
	}

	public final boolean equals(Object object)
	{
		if(object != null && getClass() == object.getClass() && isEqualTo((Vector3)object))
			return true;
		return false;
	}

	public final boolean isEqualTo(Vector3 vector)
	{
		if(this == vector)
			return true;
		if(vector == null || x != vector.x || y != vector.y || z != vector.z)
			return false;
		return true;
	}
	
	public final void copyFrom(Vector3 src)
	{
		x = src.x;
		y = src.y;
		z = src.z;
	}
	
	public final void set(float x0, float y0, float z0)
	{
		x = x0;
		y = y0;
		z = z0;
	}
	
	public final void add(Vector3 a, Vector3 b)
	{
		x = a.x + b.x;
		y = a.y + b.y;
		z = a.z + b.z;
	}
	
	public final void subtract(Vector3 a, Vector3 b)
	{
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}
	
	public final void multiplyAdd(Vector3 src, float scale, Vector3 dst)
	{
		x = src.x * scale + dst.x;
		y = src.y * scale + dst.y;
		z = src.z * scale + dst.z;
	}
        
	public final void negate(Vector3 src)
	{
		x = -src.x;
		y = -src.y;
		z = -src.z;
	}
	
	public final void setNormalized(Vector3 src)
	{
		// Near-zero lengths give the zero vector instead of dividing. Example: (3, 4, 0) becomes
		// (0.6, 0.8, 0).
		float scale = (src.length()) < 0.000001f ? 0 : 1 / src.length();
		x = src.x * scale;
		y = src.y * scale;
		z = src.z * scale;
	}
        
	public final void normalize()
	{
		setNormalized(this);
	}
    
	public final void cross(Vector3 a, Vector3 b)
	{
		float ox = a.y * b.z - a.z * b.y;
		float oy = a.z * b.x - a.x * b.z;
		float oz = a.x * b.y - a.y * b.x;
		x = ox;
		y = oy;
		z = oz;
	}

	public final void lerp(Vector3 a, Vector3 b, float blend)
	{
		// blend is not clamped: 0 gives a, 1 gives b, and other values extrapolate.
		x = (a.x + blend * (b.x - a.x));
		y = a.y + blend * (b.y - a.y);
		z = a.z + blend * (b.z - a.z);
	}
        
	public final void rotate(Vector3 vector, Matrix4 matrix)
	{
		// Multiplies by the transpose of the upper 3x3, taking matrix columns, and ignores
		// translation.
		float ox = matrix.m00 * vector.x + matrix.m10 * vector.y + matrix.m20 * vector.z;
		float oy = matrix.m01 * vector.x + matrix.m11 * vector.y + matrix.m21 * vector.z;
		float oz = matrix.m02 * vector.x + matrix.m12 * vector.y + matrix.m22 * vector.z;
		x = ox;
		y = oy;
		z = oz;
	}
        
	public final void transformPoint(Matrix4 matrix, Vector3 src)
	{
		// Uses matrix rows plus the translation m03, m13, m23.
		float ox = matrix.m00 * src.x + matrix.m01 * src.y + matrix.m02 * src.z + matrix.m03;
		float oy = matrix.m10 * src.x + matrix.m11 * src.y + matrix.m12 * src.z + matrix.m13;
		float oz = matrix.m20 * src.x + matrix.m21 * src.y + matrix.m22 * src.z + matrix.m23;
		x = ox; y = oy; z = oz;
	}
        
	public final float dot(Vector3 vector)
	{
		return x * vector.x + y * vector.y + z * vector.z;
	}
        
	public final float dotXY(Vector3 vector)
	{
		return x * vector.x + y * vector.y;
	}
        
	public final float length()
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	public final float distance(Vector3 b)
	{
		return (float)Math.sqrt(distanceSquared(b));
	}
        
	public final float distanceSquared(Vector3 b)
	{
		float dx = x - b.x;
		float dy = y - b.y;
		float dz = z - b.z;
		return dx * dx + dy * dy + dz * dz;
	}
        
	public final float distanceSquaredXY(Vector3 b)
	{
		float dx = x - b.x;
		float dy = y - b.y;
		return dx * dx + dy * dy;
	}

	public final float crossNormal(Vector3 a, Vector3 b)
	{
		float ox = a.y * b.z - a.z * b.y;
		float oy = a.z * b.x - a.x * b.z;
		float oz = a.x * b.y - a.y * b.x;
		float len = (float)java.lang.Math.sqrt((ox * ox + oy * oy + oz * oz));
		// When a and b are nearly parallel, falls back to a unit vector perpendicular to a.
		if(len < 0.000001f)
		{
			perpendicular(a);
			normalize();
		} else
		{
			float scale = 1.0f / len;
			x = ox * scale;
			y = oy * scale;
			z = oz * scale;
		}
		// Returns the absolute value of MathUtil.atan2 of the cross-product length and the dot
		// product of a and b.
		return Math.abs(MathUtil.atan2(len, a.dot(b)));
	}

	public final void perpendicular(Vector3 src)
	{
		float ox, oy, oz;
		// Keeps the largest component and zeroes another, so the result is perpendicular to src
		// and nonzero whenever src is. Example: (1, 2, 3) gives (3, 0, -1).
		switch(src.minAxis())
		{
		case 0: ox = -src.y; oy = src.x; oz = 0; break;
		case 1: ox = 0; oy = -src.z; oz = src.y; break;
		case 2: ox = src.z; oy = 0; oz = -src.x; break;
		// Never reached, since minAxis returns only 0, 1 or 2.
		default: throw new IllegalArgumentException();
		}
		x = ox; y = oy; z = oz;
	}

	public final int minAxis()
	{
        final float ax = x < 0 ? -x : x;
        final float ay = y < 0 ? -y : y;
        final float az = z < 0 ? -z : z;
		// Returns the index of the component with the largest absolute value; ties go to the later
		// axis, so a zero vector returns 2.
		if(ax > ay) {
			return ax > az ? 0 : 2;
		} else {
			return ay > az ? 1 : 2;
		}
	}
}
