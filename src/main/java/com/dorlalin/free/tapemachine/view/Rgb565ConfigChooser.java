/*
 * Asks ClosestRgbConfigChooser for a 16-bit RGB 565 configuration by setting its three channel
 * sizes.
 */
package com.dorlalin.free.tapemachine.view;

final class Rgb565ConfigChooser extends ClosestRgbConfigChooser
{
	// 16-bit RGB 565 mode
	public Rgb565ConfigChooser()
	{
		// 5 + 6 + 5 bits fill exactly one 16-bit pixel.
		redSize = 5;
		greenSize = 6;
		blueSize = 5;
	}
}
