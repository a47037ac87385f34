/*
 * Replacement for the PostFX library, which no registry reached here serves. It holds the passes
 * the sketch calls; each is a GLSL fragment shader that filter() runs over the main canvas.
 */
package ch.bildspur.postfx.builder;

import processing.core.PApplet;
import processing.opengl.PShader;

public class PostFX {

	static final String HEADER = "#define PROCESSING_TEXTURE_SHADER\n"
		+ "uniform sampler2D texture;\n"
		+ "varying vec4 vertTexCoord;\n";

	PApplet applet;
	String[] vertex;
	PShader vignette;
	PShader saturationVibrance;

	public PostFX(PApplet applet) {
		this.applet = applet;
		vertex = PApplet.loadStrings(PShader.class.getResourceAsStream("shaders/TexVert.glsl"));
		// Darkens by amount toward the edges and corners, from falloff in from the edges.
		vignette = shader("uniform float amount;\n"
			+ "uniform float falloff;\n"
			+ "void main() {\n"
			+ "  vec4 c = texture2D(texture, vertTexCoord.st);\n"
			+ "  float d = length(vertTexCoord.st - vec2(0.5)) * 2.0;\n"
			+ "  gl_FragColor = vec4(c.rgb * (1.0 - amount * smoothstep(1.0 - falloff, 1.0, d)), c.a);\n"
			+ "}\n");
		// Raises saturation by saturation, and by vibrance more where a pixel is less saturated.
		saturationVibrance = shader("uniform float saturation;\n"
			+ "uniform float vibrance;\n"
			+ "void main() {\n"
			+ "  vec4 c = texture2D(texture, vertTexCoord.st);\n"
			+ "  float grey = dot(c.rgb, vec3(0.2126, 0.7152, 0.0722));\n"
			+ "  float s = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));\n"
			+ "  vec3 rgb = mix(vec3(grey), c.rgb, 1.0 + saturation + vibrance * (1.0 - s));\n"
			+ "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);\n"
			+ "}\n");
	}

	PShader shader(String main) {
		return new PShader(applet, vertex, new String[] { HEADER + main });
	}

	public PostFX render() {
		return this;
	}

	public PostFX vignette(float amount, float falloff) {
		vignette.set("amount", amount);
		vignette.set("falloff", falloff);
		applet.filter(vignette);
		return this;
	}

	public PostFX saturationVibrance(float saturation, float vibrance) {
		saturationVibrance.set("saturation", saturation);
		saturationVibrance.set("vibrance", vibrance);
		applet.filter(saturationVibrance);
		return this;
	}

	/** Each pass has already drawn onto the canvas, so the result stays there. */
	public void compose() {
	}
}
