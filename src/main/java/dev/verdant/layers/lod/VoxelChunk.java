/*
 * Snapshots one chunk column plus a two-block border into a 20 by 20 grid per y layer (400 cells).
 * Each cell has a block-state id and a light byte with sky light in the high nibble and block
 * light in the low one. Biomes are stored at 4-block resolution, with optional 256 graded surface
 * heights. capture builds it on the server from the chunk and its neighbours, and encode
 * run-length-encodes states with light and then deflates. decode reverses encode under size
 * limits, and the compact constructor validates every bound.
 */
package dev.verdant.layers.lod;

import dev.verdant.layers.VerdantLayers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;

public record VoxelChunk(int x,int z,int minY,int height,int[] states,byte[] light,int[] biomes,int[] surface8){
 /**
  * Limits are 768 KiB on the wire and 5 MiB inflated; the seven-argument form leaves surface8
  * empty.
  */
 public static final int MAX_COMPRESSED=768*1024,MAX_INFLATED=5*1024*1024; public VoxelChunk(int x,int z,int minY,int height,int[] states,byte[] light,int[] biomes){this(x,z,minY,height,states,light,biomes,new int[0]);}
 /**
  * Rejects chunk coordinates beyond 1,875,000, minY or height not multiples of 16, and array
  * lengths other than height*400, height*4, and 0 or 256 for surface8.
  */
 public VoxelChunk{if(Math.abs((long)x)>1875000L||Math.abs((long)z)>1875000L||minY<-2048||minY>2048||height<16||height>1024||(height&15)!=0||(minY&15)!=0||states.length!=height*400||light.length!=states.length||biomes.length!=height*4||(surface8.length!=0&&surface8.length!=256))throw new IllegalArgumentException("Invalid voxel snapshot bounds");}
 /**
  * lx and lz run from -2 to 17; index(0, minY, 0) is 2*20 + 2 = 42. Above the column, brightness
  * is 240 (sky 15, block 0). biome clamps the quarter layer and ignores the border offset by
  * masking with 15.
  */
 public int index(int lx,int y,int lz){return(y-minY)*400+(lz+2)*20+(lx+2);} public int state(int lx,int y,int lz){return y<minY||y>=minY+height?0:states[index(lx,y,lz)];} public int brightness(int lx,int y,int lz){return y<minY?0:y>=minY+height?240:light[index(lx,y,lz)]&255;} public int biome(int lx,int y,int lz){int qy=Math.clamp((y-minY)>>2,0,(height/4)-1);return biomes[qy*16+(((lz&15)>>2)*4+((lx&15)>>2))];}
 /**
  * Light starts at 0xF0, so null or air-only sections keep state 0 with full sky light; a missing
  * light layer falls back to sky 15, block 0.
  */
 public static VoxelChunk capture(ChunkAccess chunk,ServerLevel level){int min=chunk.getMinBuildHeight(),height=chunk.getHeight();int[]ids=new int[height*400];byte[]light=new byte[ids.length];Arrays.fill(light,(byte)0xF0);int[]biomes=new int[height*4];var registry=level.registryAccess().registryOrThrow(Registries.BIOME);var sections=chunk.getSections();for(int sy=0;sy<sections.length;sy++){var section=sections[sy];if(section==null)continue;SectionPos pos=SectionPos.of(chunk.getPos(),(min>>4)+sy);DataLayer sky=level.getLightEngine().getLayerListener(LightLayer.SKY).getDataLayerData(pos),block=level.getLightEngine().getLayerListener(LightLayer.BLOCK).getDataLayerData(pos);if(!section.hasOnlyAir())for(int y=0;y<16;y++)for(int z=0;z<16;z++)for(int x=0;x<16;x++){int offset=(sy*16+y)*400+(z+2)*20+x+2;ids[offset]=Block.getId(section.getBlockState(x,y,z));light[offset]=(byte)(((sky==null?15:sky.get(x,y,z))<<4)|(block==null?0:block.get(x,y,z)));}for(int y=0;y<4;y++)for(int z=0;z<4;z++)for(int x=0;x<4;x++)biomes[(sy*4+y)*16+z*4+x]=registry.getId(section.getNoiseBiome(x,y,z).value());}
 // Fill the two-block border from the surrounding chunks; where a neighbour is unavailable, repeat the nearest edge column.
 LightChunk[][]neighbours=new LightChunk[3][3];for(int dz=-1;dz<=1;dz++)for(int dx=-1;dx<=1;dx++)neighbours[dz+1][dx+1]=dx==0&&dz==0?chunk:level.getChunkSource().getChunkForLighting(chunk.getPos().x+dx,chunk.getPos().z+dz);BlockPos.MutableBlockPos cursor=new BlockPos.MutableBlockPos();for(int z=-2;z<18;z++)for(int x=-2;x<18;x++){if(x>=0&&x<16&&z>=0&&z<16)continue;LightChunk neighbour=neighbours[Math.floorDiv(z,16)+1][Math.floorDiv(x,16)+1];for(int y=min;y<min+height;y++){int offset=(y-min)*400+(z+2)*20+x+2;if(neighbour==null){int nearest=(y-min)*400+(Math.clamp(z,0,15)+2)*20+Math.clamp(x,0,15)+2;ids[offset]=ids[nearest];light[offset]=light[nearest];}else{cursor.set(chunk.getPos().getMinBlockX()+x,y,chunk.getPos().getMinBlockZ()+z);ids[offset]=Block.getId(neighbour.getBlockState(cursor));light[offset]=(byte)((level.getBrightness(LightLayer.SKY,cursor)<<4)|level.getBrightness(LightLayer.BLOCK,cursor));}}}
 // Graded heights are kept only when exactly 256 are present.
 List<Integer>graded=chunk.getData(VerdantLayers.GRADED_HEIGHTS);int[]surface=graded.size()==256?graded.stream().mapToInt(Integer::intValue).toArray():new int[0];return new VoxelChunk(chunk.getPos().x,chunk.getPos().z,min,height,ids,light,biomes,surface);}
 /**
  * Writes a header int, x, z, minY and height. Runs of equal state and light then go out as count,
  * state and light byte, followed by the biomes, a surface flag and its values. A 400-cell air
  * layer at light 0xF0 becomes one 9-byte run. The size limit is checked after compression.
  */
 public byte[]encode()throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();Deflater deflater=new Deflater(Deflater.BEST_SPEED);try(DataOutputStream out=new DataOutputStream(new DeflaterOutputStream(bytes,deflater))){out.writeInt(0x47535634);out.writeInt(x);out.writeInt(z);out.writeInt(minY);out.writeInt(height);for(int i=0;i<states.length;){int end=i+1;while(end<states.length&&states[end]==states[i]&&light[end]==light[i])end++;out.writeInt(end-i);out.writeInt(states[i]);out.writeByte(light[i]);i=end;}for(int biome:biomes)out.writeInt(biome);out.writeBoolean(surface8.length==256);for(int value:surface8)out.writeInt(value);}finally{deflater.end();}byte[]result=bytes.toByteArray();if(result.length>MAX_COMPRESSED)throw new IOException("Voxel packet exceeds budget");return result;}
 /**
  * Reads one byte past MAX_INFLATED to detect overflow. Each run is checked against the remaining
  * cells and the block-state registry, and leftover bytes are rejected. Constructor failures are
  * rethrown as IOException, so callers see a single failure type.
  */
 public static VoxelChunk decode(byte[]source)throws IOException{if(source.length<1||source.length>MAX_COMPRESSED)throw new IOException("Invalid snapshot packet size");try(InflaterInputStream inflater=new InflaterInputStream(new ByteArrayInputStream(source))){byte[]inflated=inflater.readNBytes(MAX_INFLATED+1);if(inflated.length>MAX_INFLATED)throw new IOException("Snapshot inflation budget exceeded");DataInputStream in=new DataInputStream(new ByteArrayInputStream(inflated));if(in.readInt()!=0x47535634)throw new IOException("Invalid snapshot version");int x=in.readInt(),z=in.readInt(),min=in.readInt(),height=in.readInt();if(height<16||height>1024||(height&15)!=0)throw new IOException("Invalid snapshot height");int[]states=new int[height*400];byte[]light=new byte[states.length];int[]biomes=new int[height*4];for(int i=0;i<states.length;){int count=in.readInt(),state=in.readInt();byte level=in.readByte();if(count<1||count>states.length-i||state<0||state>=Block.BLOCK_STATE_REGISTRY.size())throw new IOException("Invalid voxel run");Arrays.fill(states,i,i+count,state);Arrays.fill(light,i,i+count,level);i+=count;}for(int i=0;i<biomes.length;i++)biomes[i]=in.readInt();int[]surface8=in.readBoolean()?new int[256]:new int[0];for(int i=0;i<surface8.length;i++)surface8[i]=in.readInt();if(in.available()!=0)throw new IOException("Trailing snapshot data");try{return new VoxelChunk(x,z,min,height,states,light,biomes,surface8);}catch(IllegalArgumentException invalid){throw new IOException(invalid);}}}
}
