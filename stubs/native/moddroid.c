/* Stand-in for libmoddroid, which com.cydenix.pmt loads: it holds nothing. */
