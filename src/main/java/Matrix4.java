/**
 * Holds a 4x4 float matrix in sixteen public fields named by row then column, and uses only its
 * upper-left 3x3 block as a rotation or basis, with m03, m13 and m23 as a translation column. The
 * constructor starts at identity. The rotation setters (about Z, about an axis, from a
 * quaternion), fromVectors and multiplyInto each overwrite only the 3x3 block, so translation and
 * the bottom row keep whatever was stored before. Columns go in and out through Vector3 objects
 * supplied by the caller, which are filled in place rather than allocated.
 */
public final class Matrix4 
{
	public float m00;
	public float m01;
	public float m02;
	public float m03;
	public float m10;
	public float m11;
	public float m12;
	public float m13;
	public float m20;
	public float m21;
	public float m22;
	public float m23;
	public float m30;
	public float m31;
	public float m32;
	public float m33;
	
	/**
	 * Starts as the full 4x4 identity, so a new matrix has zero translation and a bottom row of
	 * 0,0,0,1.
	 */
	public  Matrix4()
	{
		this.m00 = 1.0F;
		this.m01 = 0.0F;
		this.m02 = 0.0F;
		this.m03 = 0.0F;
		this.m10 = 0.0F;
		this.m11 = 1.0F;
		this.m12 = 0.0F;
		this.m13 = 0.0F;
		this.m20 = 0.0F;
		this.m21 = 0.0F;
		this.m22 = 1.0F;
		this.m23 = 0.0F;
		this.m30 = 0.0F;
		this.m31 = 0.0F;
		this.m32 = 0.0F;
		this.m33 = 1.0F;
	}

	/**
	 * Copies all sixteen entries, the translation and bottom row included.
	 */
	public final void  set(Matrix4 other)
	{
		this.m00 = other.m00;
		this.m01 = other.m01;
		this.m02 = other.m02;
		this.m03 = other.m03;
		this.m10 = other.m10;
		this.m11 = other.m11;
		this.m12 = other.m12;
		this.m13 = other.m13;
		this.m20 = other.m20;
		this.m21 = other.m21;
		this.m22 = other.m22;
		this.m23 = other.m23;
		this.m30 = other.m30;
		this.m31 = other.m31;
		this.m32 = other.m32;
		this.m33 = other.m33;
	}

	/**
	 * Compares entries with float ==, so a NaN entry makes the matrices unequal, while 0.0 and
	 * -0.0 compare equal; a null argument gives false.
	 */
	public final boolean isEqualTo(Matrix4 other)
	{
		return other != null && this.m00 == other.m00 && this.m01 == other.m01 && this.m02 == other.m02 && this.m03 == other.m03 && this.m10 == other.m10 && 
				this.m11 == other.m11 && this.m12 == other.m12 && this.m13 == other.m13 && this.m20 == other.m20 && this.m21 == other.m21 && 
				this.m22 == other.m22 && this.m23 == other.m23 && this.m30 == other.m30 && this.m31 == other.m31 && this.m32 == other.m32 && this.m33 == other.m33;
	}
	
	public final boolean equals(Object obj)
	{
		return obj != null && obj instanceof Matrix4 && isEqualTo((Matrix4)obj);
	}

	/**
	 * XORs together the bit patterns of all sixteen entries, so two matrices with the same stored
	 * bits get the same hash.
	 */
	public final int hashCode()
	{
		long bits = Float.floatToIntBits(this.m00);
		int hash = (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m01);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m02);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m03);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m10);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m11);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m12);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m13);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m20);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m21);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m22);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m23);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m30);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m31);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m32);
		hash ^= (int)(bits ^ bits >> 32);
		bits = Float.floatToIntBits(this.m33);
		hash ^= (int)(bits ^ bits >> 32);
		
		return hash;
	}
	
	/**
	 * Resets only the 3x3 block to identity and leaves the translation column and bottom row as
	 * they are.
	 */
	public final void setIdentity()
	{
		this.m00 = 1.0F;
		this.m01 = 0.0F;
		this.m02 = 0.0F;
		this.m10 = 0.0F;
		this.m11 = 1.0F;
		this.m12 = 0.0F;
		this.m20 = 0.0F;
		this.m21 = 0.0F;
		this.m22 = 1.0F;
	}

	/**
	 * Writes a rotation about the Z axis into the 3x3 block; for angle pi/2, cos is 0 and sin is
	 * 1, giving m01 = -1 and m10 = 1, which turns the X axis onto Y.
	 */
	public final void  setRotationZ(float angle)
	{
		float f1 = (float)Math.cos(angle);
		float f2 = (float)Math.sin(angle);
		this.m00 = f1;
		this.m01 = (-f2);
		this.m02 = 0.0F;
		this.m10 = f2;
		this.m11 = f1;
		this.m12 = 0.0F;
		this.m20 = 0.0F; 
		this.m21 = 0.0F;
		this.m22 = 1.0F;
	}
	
	public final void setRotationAround(Vector3 axis, float angle)
	{
		setRotationAxis(axis.x, axis.y, axis.z, angle);
	}


	/**
	 * Builds the axis-angle rotation from cos, sin and 1 - cos, which is a pure rotation only when
	 * (x, y, z) has length 1. Check with the axis (0, 0, 1): u1 = u2 = cos, u3 = 1, u4 = -sin and
	 * u6 = sin, which is the same block setRotationZ writes.
	 */
	public final void setRotationAxis(float x, float y, float z, float angle)
	{
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		float invCos = 1.0F - cos;
		float u1 = cos + x * x * invCos;
		float u2 = cos + y * y * invCos;
		float u3 = cos + z * z * invCos;
		float u4 = x * y * invCos - z * sin;
		float u5 = z * x * invCos + y * sin;
		float u6 = x * y * invCos + z * sin;
		float u8 = y * z * invCos - x * sin;
		float u9 = z * x * invCos - y * sin;
		float u10 = y * z * invCos + x * sin;
		
		this.m00 = u1;
		this.m01 = u4;
		this.m02 = u5;
		
		this.m10 = u6;
		this.m11 = u2;
		this.m12 = u8;
		
		this.m20 = u9;
		this.m21 = u10;
		this.m22 = u3;
	}
	
	/**
	 * Reads the 3x3 block out column by column, so column0 receives m00, m10, m20; fromVectors
	 * does the exact reverse.
	 */
	public final void toVectors(Vector3 column0, Vector3 column1, Vector3 column2)
	{
		column0.x = this.m00;
		column0.y = this.m10;
		column0.z = this.m20;
		column1.x = this.m01;
		column1.y = this.m11;
		column1.z = this.m21;
		column2.x = this.m02;
		column2.y = this.m12;
		column2.z = this.m22;
	}

	public final void fromVectors(Vector3 column0, Vector3 column1, Vector3 column2)
	{
		this.m00 = column0.x;
		this.m01 = column1.x;
		this.m02 = column2.x;
		this.m10 = column0.y;
		this.m11 = column1.y;
		this.m12 = column2.y;
		this.m20 = column0.z;
		this.m21 = column1.z;
		this.m22 = column2.z;
	}

	public final void getColumn0(Vector3 nv)
	{
		nv.x = this.m00;
		nv.y = this.m10;
		nv.z = this.m20;
	}

	public final void getColumn2(Vector3 nv)
	{
		nv.x = this.m02;
		nv.y = this.m12;
		nv.z = this.m22;
	}

	/**
	 * Stores the vector in the fourth column, the only slot the rotation setters leave untouched.
	 */
	public final void setTranslation(Vector3 t)
	{
		m03 = t.x;
		m13 = t.y;
		m23 = t.z;
		
	}
	
	 
	public final void getTranslation(Vector3 matrixVec)
	{
		matrixVec.x = m03;
		matrixVec.y = m13;
		matrixVec.z = m23;
	}

	/**
	 * Takes its quaternion from the qx, qy, qz and qw fields and multiplies the rotation by scale,
	 * since every entry works out to scale times the unit-quaternion term. Example: (0, 0, 0, 1)
	 * with scale 2 gives a diagonal of 2 and zeros elsewhere.
	 */
	public final void setRotationQuaternion(BoundingBox quaternion, float scale)
	{
		float x = quaternion.qx;
		float y = quaternion.qy;
		float z = quaternion.qz;
		float w = quaternion.qw;

		float x2 = x * (2.0F * scale);
		float y2 = y * (2.0F * scale);
		float z2 = z * (2.0F * scale);
		float xx2 = x * x2;
		float xy2 = x * y2;
		float xz2 = x * z2;
		float yy2 = y * y2;
		float yz2 = y * z2;
		float zz2 = z * z2;
		float wx2 = w * x2;
		float wy2 = w * y2;
		float wz2 = w * z2;
				
		m00 = scale - (yy2 + zz2);
		m01 = xy2 - wz2;
		m02 = xz2 + wy2;
		// row 1
		m10 = xy2 + wz2;
		m11 = scale - (xx2 + zz2);
		m12 = yz2 - wx2;
		// row 2
		m20 = xz2 - wy2;
		m21 = yz2 + wx2;
		m22 = scale - (xx2 + yy2);
		
	}
	
	/**
	 * Sets this 3x3 block to M1 times M2, with rows from M1 and columns from M2. All nine results
	 * go into locals before any field is written, so this may be M1 or M2 without corrupting the
	 * inputs.
	 */
	public final void multiplyInto(Matrix4 M1, Matrix4 M2)
	{
		float n1 = M1.m00 * M2.m00 + M1.m01 * M2.m10 + M1.m02 * M2.m20;
		float n2 = M1.m00 * M2.m01 + M1.m01 * M2.m11 + M1.m02 * M2.m21;
		float n3 = M1.m00 * M2.m02 + M1.m01 * M2.m12 + M1.m02 * M2.m22;
		float n4 = M1.m10 * M2.m00 + M1.m11 * M2.m10 + M1.m12 * M2.m20;
		float n5 = M1.m10 * M2.m01 + M1.m11 * M2.m11 + M1.m12 * M2.m21;
		float n6 = M1.m10 * M2.m02 + M1.m11 * M2.m12 + M1.m12 * M2.m22;
		float n7 = M1.m20 * M2.m00 + M1.m21 * M2.m10 + M1.m22 * M2.m20;
		float n8 = M1.m20 * M2.m01 + M1.m21 * M2.m11 + M1.m22 * M2.m21;
		float n9 = M1.m20 * M2.m02 + M1.m21 * M2.m12 + M1.m22 * M2.m22;
		this.m00 = n1;
		this.m01 = n2;
		this.m02 = n3;
		this.m10 = n4;
		this.m11 = n5;
		this.m12 = n6;
		this.m20 = n7;
		this.m21 = n8;
		this.m22 = n9;
	}	
}
