// Stand-in for the platform's app cache of the entity layer: the same values as kd.bos.cache.IAppCache.
package kd.bos.entity.cache;

public interface IAppCache extends kd.bos.cache.IAppCache {
}
