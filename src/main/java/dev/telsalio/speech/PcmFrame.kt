package dev.telsalio.speech

/** One frame of the server's speech stream, as [PcmFrameReader] reads it. */
internal sealed interface PcmFrame {
    /** Samples from -1.0 to 1.0 at [PcmFrameReader.SAMPLE_RATE]. */
    class Audio(val samples: FloatArray) : PcmFrame

    /** The end of the stream, with the number of samples the server sent. */
    class End(val sampleCount: Long) : PcmFrame

    /** The server stopped with an error code. */
    class Error(val code: String) : PcmFrame
}
