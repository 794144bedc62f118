/*
 * Float helpers for converting and wrapping angles, for clamping values, and for mapping a point
 * on the view to a position in the scene plane.
 */
package com.teltario.livewallpaper.Iceberg;

import android.util.FloatMath;

public class MyFloatMath {
	static final float PI = (float) Math.PI;
	static float toRadians(final float angdeg){
		return angdeg / 180 * PI;
	}

	static float toDegrees(final float angrad){
		return 180 * angrad / PI;
	}

	static final float normalizedDegree(final float deg){

		// Java's % keeps the sign of the dividend, so negative results are shifted up and the
		// result lies in (0, 360]. For example, -90 gives 270 and 720 gives 360.
		final float result = deg % 360 ;
		return result > 0 ? result : (result + 360);
	}

	static final float getCircleDegreeDiffer(final float to, final float from){

		// Gives the shortest signed turn from 'from' to 'to', in (-180, 180]. For example, 10 from
		// 350 gives 20, and 350 from 10 gives -20.
		float diff = normalizedDegree(to - from); 

		return (diff <= 180) ? diff : (diff - 360); 
	}

	static final float bound(final float value, final float min, final float max){

		return value < min ? min : (value > max ? max : value); 
	    
	}

    static float getAppropriateIncValue(final float input, final float max, final float min, final float ratio) {
        // Scales the input and clamps its magnitude to [min, max] while keeping the input's sign.
        // For example, input 10 with ratio 0.5 and max 3 gives 3, and input -1 with ratio 0.5 and
        // min 1 gives -1.
        float result = input * ratio;
        if(input >= 0) {
            if (result > max) {
                result = max;
            } else if (result < min) {
                result = min;
            }
        }else {
            if (result < -max) {
                result = -max;
            } else if (result > -min) {
                result = -min;
            }
        }
        return result; 
    }

	static int bound(int value, final int min, final int max){


		return value < min ? min : (value > max ? max : value); 
	}

	static float[] reverseTransform(float[] output, float eyeZ, float view_x, float view_y, float view_width, float view_height, float fov_y, float nearDist, float farDist, float eyePosX, float eyePosY, float rotate){

        // half of fov_y, in radians
        final float GL_HEIGHT = nearDist * (float) Math.tan(fov_y * 0.008726646259971648);
        final float GL_WIDTH = GL_HEIGHT * (view_width / view_height);  			

        if(output == null){
            return output;
        } 

        if(output.length != 2){
            return output;
        } 

        float[] input = new float[2];
        // Centres the point on the view and scales it to -1..1, so a point on the right edge gives
        // 1. It then multiplies by -eyeZ and by the near plane's half extent over nearDist.
        input[0] = ((output[0] - (view_x + view_width / 2))*2 / view_width) * (-eyeZ);
        input[1] = ((output[1] - (view_y + view_height / 2))*2 / view_height) * (-eyeZ);

        input[0] = input[0] * GL_WIDTH / nearDist;
        input[1] = input[1] * GL_HEIGHT / nearDist;

       // Rotates by 'rotate' radians and adds the eye position, writing into the passed array and
       // returning it. Null or wrong-length input is returned unchanged.
       float c = FloatMath.cos(rotate);
       float s = FloatMath.sin(rotate);
       output[0] = input[0] * c + input[1] * s;
       output[1] = -s * input[0] + c * input[1];

       output[0] += eyePosX;
       output[1] += eyePosY;

		return output;
	}
}
