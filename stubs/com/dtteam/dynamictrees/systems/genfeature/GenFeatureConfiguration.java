// Stand-in for Dynamic Trees (written from this mod's callers): a generation feature's configuration; nothing of it is read.
package com.dtteam.dynamictrees.systems.genfeature;

public class GenFeatureConfiguration {
}
