// Android part of the Maven build (run by gmavenplus in generate-sources):
// 1. unpacks every AAR dependency under target/aar and puts its classes.jar on the class path;
// 2. runs aapt over the app's and the AARs' resources: R classes and target/android/resources.ap_.
import groovy.ant.AntBuilder
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def ant = new AntBuilder()
def frameworkRes = project.properties['framework.res']

// Attributes of the android namespace that framework-res (API 29) knows.
def known = new HashSet<String>()
def dump = ['aapt', 'dump', 'resources', frameworkRes].execute()
dump.inputStream.eachLine { line ->
  def m = line =~ /spec resource 0x0101\w+ android:attr\/(\w+):/
  if (m.find()) known << m.group(1)
}
dump.waitFor()

def resDirs = []
def packages = []
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
  def jar = new File(dir, 'classes-all.jar')
  if (!jar.exists()) {
    ant.unzip(src: a.file, dest: dir)
    ant.jar(destfile: jar) {
      if (new File(dir, 'classes.jar').exists()) zipfileset(src: new File(dir, 'classes.jar'))
      if (new File(dir, 'libs').exists()) new File(dir, 'libs').eachFileMatch(~/.*\.jar/) { zipfileset(src: it) }
    }
    def res = new File(dir, 'res')
    if (res.exists()) res.eachFileRecurse { f ->
      if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
      def text = f.getText('UTF-8')
      def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
      fixed = fixed.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, name ->
        known.contains(name) ? all : "<attr name=\"android_${name}\" format=\"float|reference|string|dimension|color|integer|boolean\"/>"
      }
      fixed = fixed.replaceAll(/(?s)<item name="android:(\w+)">.*?<\/item>/) { all, name ->
        known.contains(name) ? all : ''
      }
      if (fixed != text) f.write(fixed, 'UTF-8')
    }
  }
  a.file = jar
  a.artifactHandler = handler
  if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
  def rtxt = new File(dir, 'R.txt')
  if (rtxt.exists() && rtxt.length() > 0) {
    def manifest = new File(dir, 'AndroidManifest.xml').getText('UTF-8')
    packages << (manifest =~ /package="([^"]+)"/)[0][1]
  }
}

def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'android/resources.ap_')
rDir.mkdirs()
apk.parentFile.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', frameworkRes,
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', rDir.path, '-F', apk.path]
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

project.addCompileSourceRoot(rDir.path)
project.addTestCompileSourceRoot("${project.basedir}/stubs/java")
