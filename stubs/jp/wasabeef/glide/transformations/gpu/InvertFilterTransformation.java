// Stand-in for glide-transformations' InvertFilterTransformation: see GPUFilterTransformation.
package jp.wasabeef.glide.transformations.gpu;

public class InvertFilterTransformation extends GPUFilterTransformation {
}
