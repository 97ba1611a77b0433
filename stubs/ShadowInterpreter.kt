// Stand-in for TFLite's native interpreter, which does not load on this JVM: Robolectric shadows of the
// classes behind org.tensorflow.lite.Interpreter that read the tensor shapes from the model's flatbuffer and compute a
// YOLOv8-shaped output [1, 84, N] from the input image: each bright blob becomes a person (upright) or car box.
// It sits in TFLite's package to shadow the package-private classes that hold the interpreter's work.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

private class ModelTensor(private val name: String, private val shape: IntArray, private val index: Int) : Tensor {
    override fun dataType() = DataType.FLOAT32
    override fun numDimensions() = shape.size
    override fun numElements() = shape.fold(1) { a, b -> a * b }
    override fun numBytes() = 4 * numElements()
    override fun shape() = shape.clone()
    override fun shapeSignature() = shape.clone()
    override fun index() = index
    override fun name() = name
    override fun quantizationParams() = Tensor.QuantizationParams(0f, 0)
    override fun asReadOnlyBuffer(): ByteBuffer = ByteBuffer.allocate(0).asReadOnlyBuffer()
}

/**
 * The native interpreter that Interpreter's constructor builds: instead of loading the model it reads subgraph
 * 0's input and output tensors (name, shape) from the TFL3 flatbuffer.
 */
@Implements(className = "org.tensorflow.lite.NativeInterpreterWrapper")
class ShadowNativeInterpreterWrapper {
    lateinit var tensors: List<Tensor>

    @Suppress("EXPOSED_PARAMETER_TYPE")
    @Implementation fun __constructor__(model: ByteBuffer, options: InterpreterImpl.Options) {
        val b = model.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        fun ref(p: Int) = p + b.getInt(p)
        fun field(t: Int, id: Int): Int {
            val vt = t - b.getInt(t)
            return if (4 + 2 * id < b.getShort(vt)) t + b.getShort(vt + 4 + 2 * id) else 0
        }
        fun vec(p: Int) = ref(p).let { v -> List(b.getInt(v)) { v + 4 + 4 * it } }
        val sg = ref(vec(field(ref(0), 2))[0])
        val all = vec(field(sg, 0)).map { ref(it) }
        fun tensor(idx: Int): Tensor {
            val t = all[idx]
            val name = ref(field(t, 3)).let { String(ByteArray(b.getInt(it)) { i -> b.get(it + 4 + i) }) }
            return ModelTensor(name, vec(field(t, 0)).map { b.getInt(it) }.toIntArray(), idx)
        }
        tensors = listOf(tensor(b.getInt(vec(field(sg, 1))[0])), tensor(b.getInt(vec(field(sg, 2))[0])))
    }

    @Implementation fun getSignatureKeys(): Array<String> = emptyArray()
}

/** What Interpreter's public calls reach (its overrides are bridges to this package-private class). */
@Implements(className = "org.tensorflow.lite.InterpreterImpl")
class ShadowInterpreterImpl {
    @RealObject private lateinit var real: InterpreterImpl

    private fun tensor(i: Int): Tensor {
        real.checkNotClosed()
        return Shadow.extract<ShadowNativeInterpreterWrapper>(real.wrapper).tensors[i]
    }

    @Implementation fun getInputTensorCount() = 1
    @Implementation fun getOutputTensorCount() = 1
    @Implementation fun getInputTensor(i: Int): Tensor = tensor(0)
    @Implementation fun getOutputTensor(i: Int): Tensor = tensor(1)
    @Implementation fun close() { real.wrapper = null }

    /**
     * Input: float RGB 0..1, NHWC [1, S, S, 3]. Bright cells (mean > 0.85) of an 8 px grid are joined into
     * blobs; each blob of 4+ cells is written, with coordinates normalised to S, at the stride-8 anchor of its
     * centre and (score × 0.9) at the stride-16 anchor, as a detector reports one object several times.
     */
    @Implementation
    fun run(inputBuf: Any, outputBuf: Any) {
        val input = tensor(0); val output = tensor(1)
        val s = input.shape()[1]
        val n = output.shape()[2]
        val nc = output.shape()[1] - 4
        val px = (inputBuf as ByteBuffer).duplicate().order(inputBuf.order()).apply { rewind() }.asFloatBuffer()
        val g = s / 8
        val bright = BooleanArray(g * g) { c ->
            val p = ((c / g * 8 + 4) * s + c % g * 8 + 4) * 3
            (px[p] + px[p + 1] + px[p + 2]) / 3f > 0.85f
        }
        val out = FloatArray(output.numElements())
        val seen = BooleanArray(g * g)
        for (start in bright.indices) {
            if (!bright[start] || seen[start]) continue
            var x1 = g; var y1 = g; var x2 = 0; var y2 = 0; var count = 0
            val stack = ArrayDeque(listOf(start)).also { seen[start] = true }
            while (stack.isNotEmpty()) {
                val c = stack.removeLast(); val cx = c % g; val cy = c / g
                x1 = minOf(x1, cx); x2 = maxOf(x2, cx); y1 = minOf(y1, cy); y2 = maxOf(y2, cy); count++
                for (nb in listOf(c - g, c + g, if (cx > 0) c - 1 else -1, if (cx < g - 1) c + 1 else -1))
                    if (nb in bright.indices && bright[nb] && !seen[nb]) { seen[nb] = true; stack.addLast(nb) }
            }
            if (count < 4) continue
            val w = (x2 - x1 + 1) * 8f; val h = (y2 - y1 + 1) * 8f
            val cx = x1 * 8f + w / 2; val cy = y1 * 8f + h / 2
            val score = 0.5f + 0.45f * count * 64f / (w * h)
            val cls = if (h >= w) 0 else 2.coerceAtMost(nc - 1)
            val anchors = listOf((cy / 8).toInt() * g + (cx / 8).toInt(), g * g + (cy / 16).toInt() * (s / 16) + (cx / 16).toInt())
            anchors.forEachIndexed { k, a ->
                if (a >= n) return@forEachIndexed
                floatArrayOf(cx + k, cy + k, w, h).forEachIndexed { ch, v -> out[ch * n + a] = v / s }
                out[(4 + cls) * n + a] = if (k == 0) score else score * 0.9f
            }
        }
        (outputBuf as ByteBuffer).duplicate().order(outputBuf.order()).apply { rewind() }.asFloatBuffer().put(out)
    }
}
