import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import kotlin.math.roundToInt

/**
 * Gaussian blur via RenderScript. The blur radius is capped at 25, and by
 * default the bitmap is scaled down before it is blurred.
 */
fun Bitmap.blur(context: Context, radius: Float, scaleDown: Boolean = true): Bitmap {
    // Radii below 1 return the receiver itself, unblurred and unscaled.
    if (radius < 1f) return this
    // The RenderScript blur accepts at most 25, so a radius of 40 blurs as 25.
    val rsRadius = radius.coerceAtMost(25f)
    val input = if (scaleDown) scaledDown() else this

    val rs = RenderScript.create(context)
    val tmpIn = Allocation.createFromBitmap(rs, input)
    val tmpOut = Allocation.createTyped(rs, tmpIn.type)
    val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
        setRadius(rsRadius)
        setInput(tmpIn)
        forEach(tmpOut)
    }
    val output = config?.let { Bitmap.createBitmap(input.width, input.height, it) }
    output?.let { tmpOut.copyTo(it) }
    tmpIn.destroy()
    tmpOut.destroy()
    script.destroy()
    rs.destroy()
    return output ?: input
}

/** Scales so the longest edge is 400px. */
private fun Bitmap.scaledDown(): Bitmap {
    // Longest edge becomes 400 either way: 1600x1200 gives 400x300, and 200x100 is enlarged to
    // 400x200.
    val scale = 400f / maxOf(width, height)
    return Bitmap.createScaledBitmap(
        this,
        (width * scale).roundToInt(),
        (height * scale).roundToInt(),
        true,
    )
}
