// Stand-in for glide-transformations' SepiaFilterTransformation: see GPUFilterTransformation.
package jp.wasabeef.glide.transformations.gpu;

/**
 * Lacks the library's intensity constructor.
 */
public class SepiaFilterTransformation extends GPUFilterTransformation {
}
