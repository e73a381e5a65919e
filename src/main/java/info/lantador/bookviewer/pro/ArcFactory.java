/*
 * Template-method factory: create forwards the path to the subclass's factoryMethod and returns
 * its ArcReader.
 */
package info.lantador.bookviewer.pro;

public abstract class ArcFactory
{
	// 外面には非テンプレートメソッドAPIを隠す
	public final ArcReader create(String path)
	{
		// テンプレートメソッドに処理を委譲
		return factoryMethod(path);
	}
	// サブクラスに処理を任せる
	public abstract ArcReader factoryMethod(String path);
}
