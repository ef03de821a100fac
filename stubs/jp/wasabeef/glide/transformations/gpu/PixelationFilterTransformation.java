// Stand-in for glide-transformations' PixelationFilterTransformation: see GPUFilterTransformation.
package jp.wasabeef.glide.transformations.gpu;

/**
 * Lacks the library's pixel-size constructor.
 */
public class PixelationFilterTransformation extends GPUFilterTransformation {
}
