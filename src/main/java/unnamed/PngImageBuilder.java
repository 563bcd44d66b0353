package unnamed;

import javax.microedition.lcdui.Image;

/**
 * PngImageBuilder — 把数据写入 PNG 字节缓冲区，
 * 重新计算调色板（PLTE）块的 CRC 后生成图像。
 */
public final class PngImageBuilder {
    private byte[] data;
    private int paletteStart;
    private int paletteEnd;
    private int paletteSize;

    /**
     * png must be large enough to hold patch at offset. The scan starts at offset 8, after
     * the PNG signature, and the PNG must contain a PLTE chunk.
     */
    public final void load(byte[] png, int offset, byte[] patch) {
        for (int i = 0; i < patch.length; i++) {
            png[offset + i] = patch[i];
        }
        this.data = png;
        int pos = 8;
        // 逐块跳过，直到块类型为 "PLTE"
        while (this.data[pos + 4] != 80 || this.data[pos + 5] != 76 || this.data[pos + 6] != 84 || this.data[pos + 7] != 69) {
            // Each chunk has a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so the
            // next chunk starts at length plus 12.
            pos += this.readBigEndianInt(pos) + 8 + 4;
        }
        int len = this.readBigEndianInt(pos);
        // Palette entries are 3 bytes each, so a length of 48 gives 16 entries.
        this.paletteSize = len / 3;
        this.paletteStart = pos + 8;
        this.paletteEnd = pos + 8 + len;
    }

    public final Image createImage() {
        // The CRC covers the chunk type and the palette data and is written big-endian right after
        // the data.
        int crc32 = ByteUtil.checksum(this.data, this.paletteStart - 4, this.paletteSize * 3 + 4);
        this.data[this.paletteEnd] = (byte) (crc32 >>> 24);
        this.data[this.paletteEnd + 1] = (byte) (crc32 >> 16);
        this.data[this.paletteEnd + 2] = (byte) (crc32 >> 8);
        this.data[this.paletteEnd + 3] = (byte) crc32;
        Image image = Image.createImage(this.data, 0, this.data.length);
        // The buffer is released, so load must be called again before another createImage.
        this.data = null;
        return image;
    }

    private int readBigEndianInt(int idx) {
        return ((this.data[idx] & 0xFF) << 24)
                | ((this.data[idx + 1] & 0xFF) << 16)
                | ((this.data[idx + 2] & 0xFF) << 8)
                | ((this.data[idx + 3] & 0xFF));
    }
}
