/*
 * Builds one matrix that carries clip-space coordinates into a local frame. It inverts projection
 * times view, shifts by the negated from origin, applies the inverted pose inverse, then
 * translates by the to origin.
 */
package dev.dratebex.region;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3dc;

public final class RetainedCoordinates {
	private RetainedCoordinates() {
	}

	public static Matrix4f clipToLocal(Matrix4dc poseInverse, Vector3dc fromOrigin, Vector3dc toOrigin,
			Matrix4fc view, Matrix4fc projection) {
		// assume(0) declares no known matrix properties, so invert takes the general path.
		var clipToWorld = new Matrix4d(projection).mul(new Matrix4d(view)).assume(0).invert();
		var worldToLocal = new Matrix4d()
				.translation(-fromOrigin.x(), -fromOrigin.y(), -fromOrigin.z())
				.mul(new Matrix4d(poseInverse).assume(0).invert())
				.translate(toOrigin.x(), toOrigin.y(), toOrigin.z());
		return new Matrix4f(worldToLocal.mul(clipToWorld));
	}

}
