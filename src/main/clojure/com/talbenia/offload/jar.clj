(ns com.talbenia.offload.jar
  "Packs the running classpath into one jar, and holds the wire format of
  requests and responses."
  (:require [clojure.java.io :as io])
  (:import (java.io ByteArrayInputStream ByteArrayOutputStream File InputStream
                    ObjectInputStream ObjectOutputStream)
           (java.util.jar JarEntry JarFile JarOutputStream)))

(defn serialize
  "Returns x as a byte array, by Java serialization."
  [x]
  (let [bytes (ByteArrayOutputStream.)]
    (with-open [out (ObjectOutputStream. bytes)]
      (.writeObject out x))
    (.toByteArray bytes)))

(defn deserialize
  "Returns the value that serialize wrote into bs."
  [^bytes bs]
  (with-open [in (ObjectInputStream. (ByteArrayInputStream. bs))]
    (.readObject in)))

(def ^:private left-out
  "Names that are not packed: directories, manifests and signature files."
  #".*/|META-INF/[^/]+\.(MF|SF|RSA|DSA)")

(defn- put-entry!
  "Copies what open opens into out as name, unless name is left out or in
  the volatile set seen."
  [^JarOutputStream out seen ^String name open]
  (when-not (or (@seen name) (re-matches left-out name))
    (vswap! seen conj name)
    (.putNextEntry out (JarEntry. name))
    (with-open [^InputStream in (open)]
      (io/copy in out))))

(defn- manifest-class-path
  "Returns the files that the manifest Class-Path of jar names, resolved
  against the jar file f."
  [^File f ^JarFile jar]
  (when-let [manifest (.getManifest jar)]
    (for [url (re-seq #"\S+" (str (.getValue (.getMainAttributes manifest) "Class-Path")))]
      (File. (.resolve (.toURI f) ^String url)))))

(defn- pack!
  "Writes the entries of the classpath files fs into out."
  [out seen fs]
  (doseq [^File f fs]
    (cond
      (.isDirectory f)
      (doseq [^File g (file-seq f) :when (.isFile g)]
        (put-entry! out seen (str (.relativize (.toPath f) (.toPath g))) #(io/input-stream g)))
      (.isFile f)
      (with-open [jar (JarFile. f)]
        (doseq [^JarEntry e (enumeration-seq (.entries jar))]
          (put-entry! out seen (.getName e) #(.getInputStream jar e)))
        (pack! out seen (manifest-class-path f jar))))))

(defn make-jar
  "Writes a jar at path holding every entry of the running classpath; the
  first entry of a name wins. Returns path."
  [path]
  (with-open [out (JarOutputStream. (io/output-stream path))]
    (pack! out (volatile! #{}) (map io/file (.split (System/getProperty "java.class.path") File/pathSeparator))))
  path)

(defn -main
  "Packs the classpath into the jar at path, offload.jar by default, and
  prints path."
  [& [path]]
  (println (make-jar (or path "offload.jar"))))
