// Stand-in for the platform's metadata of a tab page built at run time.
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp {
}
