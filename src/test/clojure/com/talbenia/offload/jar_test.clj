(ns com.talbenia.offload.jar-test
  (:require [clojure.java.io :as io]
            [clojure.java.shell :refer [sh]]
            [clojure.test :refer [deftest is]]
            [com.talbenia.offload.jar :refer [deserialize serialize]])
  (:import (java.io File)
           (java.util.jar JarEntry JarFile)))

(deftest packs-the-classpath-for-the-worker
  (let [first-dir (io/file "target" "jar-test" "first")
        second-dir (io/file "target" "jar-test" "second")
        jar (str (io/file "target" "jar-test" "app.jar"))]
    (io/make-parents (io/file first-dir "META-INF" "x.SF"))
    (io/make-parents (io/file second-dir "x.txt"))
    (spit (io/file first-dir "META-INF" "x.SF") "signature")
    (spit (io/file first-dir "x.txt") "first")
    (spit (io/file second-dir "x.txt") "second")
    (is (= (str jar "\n")
           (:out (sh "java" "-cp" (str first-dir File/pathSeparator second-dir File/pathSeparator
                                       (System/getProperty "java.class.path"))
                     "com.talbenia.offload.jar" jar))))
    (with-open [packed (JarFile. jar)]
      (is (= "first" (slurp (.getInputStream packed (.getEntry packed "x.txt")))))
      (is (nil? (.getEntry packed "META-INF/x.SF")))
      (is (nil? (.getManifest packed)))
      (is (not-any? #(.isDirectory ^JarEntry %) (enumeration-seq (.entries packed)))))
    (is (= 3 (:result (deserialize (:out (sh "java" "-cp" jar "com.talbenia.offload.stream_runner"
                                             :in (serialize {:ns nil :fx (partial #'+ 1 2)})
                                             :out-enc :bytes))))))))
