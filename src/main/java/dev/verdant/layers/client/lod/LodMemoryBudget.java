package dev.verdant.layers.client.lod;

/** Budgets resident LOD state from a heap size. */
final class LodMemoryBudget {
	static final long MIB = 1024L * 1024L;

	/** A twelfth of the heap, between 96 and 768 MiB. */
	static long meshes(final long heap) {
		// A 4 GiB heap gives 341 MiB for meshes, 64 for snapshots and 32 for variants. Heaps under
		// 1152 MiB hit the 96 MiB mesh floor.
		return Math.clamp(heap / 12L, 96L * MIB, 768L * MIB);
	}

	/** A sixty-fourth of the heap, between 32 and 192 MiB. */
	static long snapshots(final long heap) {
		return Math.clamp(heap / 64L, 32L * MIB, 192L * MIB);
	}

	/** A hundred-twenty-eighth of the heap, between 16 and 64 MiB. */
	static long variants(final long heap) {
		return Math.clamp(heap / 128L, 16L * MIB, 64L * MIB);
	}

	private LodMemoryBudget() {
	}
}
