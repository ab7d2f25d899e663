/*
 * Applies the bitmap blur, with its default downscaling, as a Coil transformation.
 */
import android.content.Context
import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

class BlurTransformation(
    private val context: Context,
    private val radius: Float,
) : Transformation {

    /**
     * Putting the radius in the key keeps images blurred by different amounts in separate cache
     * entries.
     */
    override val cacheKey: String = "${javaClass.name}-$radius"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap =
        input.blur(context, radius)
}
