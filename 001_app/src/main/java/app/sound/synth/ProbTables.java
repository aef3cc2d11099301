/*
 * Six banks of 128 sixteen-entry buffers; loadContexts gives a MacroblockState copies of one
 * index's entries.
 */
package app.sound.synth;

final class ProbTables {

	final BlockWriter[] probsA = new BlockWriter[128], probsB = new BlockWriter[128], probsC = new BlockWriter[128], probsD = new BlockWriter[128], probsE = new BlockWriter[128], probsF = new BlockWriter[128];

	ProbTables() {
		final BlockWriter[][] l = {this.probsA, this.probsB, this.probsC, this.probsD, this.probsE, this.probsF};
		for (final BlockWriter[] blockWriters : l) {
			final BlockWriter[] k = blockWriters;
			for (int j = 0; j < k.length; j++) {
				k[j] = new BlockWriter(0x10);
			}
		}
	}

	/**
	 * index must lie in 0 to 127; copies are taken from banks B to F.
	 */
	final void loadContexts(final MacroblockState m1, int index) {
		m1.probsF = this.probsF[index].copy();
		m1.probsB = this.probsB[index].copy();
		m1.probsC = this.probsC[index].copy();
		m1.probsD = this.probsD[index].copy();
		m1.probsE = this.probsE[index].copy();
	}

}
