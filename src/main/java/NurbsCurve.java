/**
 * ノット列と制御点列による区分線形カーブ。
 *   kind 0 = 位置（3成分の点）/ 1 = 回転（4成分の四元数）。
 */
public final class NurbsCurve  {
	/**
	 * Decides which validation readCurve applies and what evaluate() writes. It must be set before
	 * readCurve, since any value other than 0 or 1 makes readCurve throw.
	 */
	public int kind;
	public int[] knots;
	public float[] controlPoints;

	private int span;

	/** Scratch points for the position curve. */
	private static final Vector3 scratchPoint = new Vector3();
	private static final Vector3 scratchPoint2 = new Vector3();
	/** Reused by the quaternion curve as start/end rotation quaternions. */
	private static final BoundingBox scratchRational = new BoundingBox();
	private static final BoundingBox scratchRational2 = new BoundingBox();
	/**
	 * Each array in the blob takes 2 + 4·length bytes. For example, three knots read at offset 10
	 * end at 24, where the control points begin. The return value skips two more bytes past the
	 * control points; length is not read.
	 */
	public final int readCurve(byte[] blob, int offset, int length) {
	        int uOff = offset;
	        this.knots = MathUtil.readIntArray(blob, uOff);
	        int uEnd = uOff + 2 + 4 * this.knots.length;
	        this.controlPoints = MathUtil.readFloatArray(blob, uEnd);
	        int bOff = uEnd + 2 + 4 * this.controlPoints.length;
	        switch (this.kind) {
	            case 0: {
	                this.validate(3);
	                break;
	            }
	            case 1: {
	                this.validate(4);
	                break;
	            }
	            default: {
	                throw new IllegalArgumentException();
	            }
	        }
	        return bOff + 2;
	    }

	/**
	 * Requires at least two non-decreasing knots and exactly one point of coordsPerPoint floats
	 * per knot. For example, three position knots need nine floats.
	 */
	public final void validate(int coordsPerPoint) {
		if (this.knots == null || this.controlPoints == null) {
			throw new IllegalStateException("incomplete curve");
		}
		if (this.knots.length < 2) {
			throw new IllegalStateException("illegal knot vector");
		}
		if (this.controlPoints.length != coordsPerPoint * this.knots.length) {
			throw new IllegalStateException("invalid curve");
		}
		int i = 1;
		for (int n = this.knots.length; i < n; ++i) {
			if (this.knots[i - 1] > this.knots[i]) {
				throw new IllegalStateException("illegal knot vector");
			}
		}
	}

	/**
	 * Returns i with knots[i] ≤ t < knots[i+1], clamped to the first or last span. With knots
	 * {0,10,20}, t = 15 and hint 0, it narrows to index 1 and returns 1. A hint equal to the
	 * previous span finds steady playback at once.
	 */
	public final int findSpan(int t, int keyHint) {
		int last = this.knots.length - 1;
		if (t >= this.knots[last]) {
			return last - 1;
		}
		if (t <= this.knots[0]) {
			return 0;
		}
		int lo = 0;
		int hi = last;

		// 前回の区間から二分探索
		while (true) {
			if (t < this.knots[keyHint]) {
				hi = keyHint;
			} else {
				if (t < this.knots[keyHint + 1]) {
					return keyHint;
				}
				lo = keyHint;
			}

			keyHint = (lo + hi) / 2;
		}
	}

	/** Fraction of t within knots[i]..knots[i+1], held to 0..1 outside the span. */
	private float fractionInSpan(int i, int t) {
		int k0 = this.knots[i + 0];
		int k1 = this.knots[i + 1];
		if (t >= k1) {
			return 1.0F;
		}
		if (t <= k0) {
			return 0.0F;
		}
		return (float) (t - k0) / (float) (k1 - k0);
	}

	/** Fill a,b with the two 3-coord control points for knot-span i. */
	private void loadPoints(Vector3 a, Vector3 b, int i) {
		int o = 3 * i;
		a.x = this.controlPoints[o + 0];
		a.y = this.controlPoints[o + 1];
		a.z = this.controlPoints[o + 2];
		b.x = this.controlPoints[o + 3 + 0];
		b.y = this.controlPoints[o + 3 + 1];
		b.z = this.controlPoints[o + 3 + 2];
	}

	/** Fill qa,qb with the two quaternion control points for knot-span i. */
	private void loadRationalPoints(BoundingBox qa, BoundingBox qb, int i) {
		int o = 4 * i;
		qa.qx = this.controlPoints[o + 0];
		qa.qy = this.controlPoints[o + 1];
		qa.qz = this.controlPoints[o + 2];
		qa.qw = this.controlPoints[o + 3];
		qb.qx = this.controlPoints[o + 4 + 0];
		qb.qy = this.controlPoints[o + 4 + 1];
		// Quaternions are stored as qx, qy, qz, qw, four floats per knot.
		qb.qz = this.controlPoints[o + 4 + 2];
		qb.qw = this.controlPoints[o + 4 + 3];
	}

	public final void evaluate(Matrix4 out, int t) {
		// span is kept between calls and passed back as the search hint.
		this.span = this.findSpan(t, this.span);
		switch (this.kind) {
			case 0: {
				// These scratch objects are static and shared by every curve, so evaluate must not
				// run on two curves at once.
				this.loadPoints(scratchPoint, scratchPoint2, this.span);
				scratchPoint.lerp(scratchPoint,
						scratchPoint2,
						this.fractionInSpan(this.span, t));
				// A position curve sets only the matrix's translation, so a rotation curve can
				// write into the same matrix.
				out.setTranslation(scratchPoint);
				break;
			}
			case 1: {
				this.loadRationalPoints(scratchRational,
						scratchRational2,
						this.span);
				scratchRational.lerp(
						scratchRational,
						scratchRational2,
						this.fractionInSpan(this.span, t));
				out.setRotationQuaternion(scratchRational, 1.0F);
			}
		}

	}

}
